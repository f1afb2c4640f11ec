/*
 * Lists the two storage locations, each tied to a string resource used as its title; getType maps
 * a saved name back to its constant and returns null for any unknown name.
 */
package jp.co.selrolix.moraroid.activity.preferences;

import jp.co.selrolix.moratouch.R;

public enum StorageType {
    PRIVATE(R.string.TIT_PRIVATE_STORAGE_LOCATION),
    EXTERNAL(R.string.TIT_EXTERNAL_STORAGE_LOCATION);

    private int id;

    StorageType(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }

    public static StorageType getType(String name) {
        for (StorageType type: StorageType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
