/*
 * Converts a JSON number or numeric string to an Integer; numbers are truncated, so 3.9 becomes 3,
 * and any other type throws JSONException.
 */
package jp.co.selrolix.moraroid.json;

import java.lang.reflect.Type;

public class FactoryInteger implements Factory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class<?> fieldType) throws Exception {

        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        throw new JSONException("IntegerFactory value=" + value);
    }
}
