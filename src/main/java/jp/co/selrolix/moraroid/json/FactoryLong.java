/*
 * Converts a JSON number or numeric string to a Long; fractions are dropped, so 2.5 becomes 2, and
 * text such as "12x" throws NumberFormatException.
 */
package jp.co.selrolix.moraroid.json;

import java.lang.reflect.Type;

public class FactoryLong implements Factory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class<?> fieldType) throws Exception {

        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        throw new JSONException("FactoryLong value=" + value);
    }
}
