/*
 * Stack of key names from the root to the value being bound, pushed and popped by ObjectBinder and
 * compared by value, so a live Path can be looked up in a map of registered positions.
 */
package jp.co.selrolix.moraroid.json;

import java.util.ArrayList;
import java.util.List;

/**
 * バインド中のJSON上の位置(ルートからのキー名の並び)。
 * 空のPathはルートを表し、ObjectBinder.use()のキーとして比較される。
 */
public class Path {

    private final List<String> names = new ArrayList<String>();

    public Path() {
    }

    /**
     * Package-private, so only the binder in this package mutates it.
     */
    void enqueue(String name) {
        names.add(name);
    }

    void pop() {
        // Removes the last name; calling it on an empty path throws IndexOutOfBoundsException.
        names.remove(names.size() - 1);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Path) && names.equals(((Path) o).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        // For example, the names a and b print as [a.b], and the root prints as [].
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append('.');
            sb.append(names.get(i));
        }
        return sb.append(']').toString();
    }
}
