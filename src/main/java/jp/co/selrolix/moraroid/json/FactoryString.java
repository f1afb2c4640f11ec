/*
 * Passes the parsed value through unchanged, with no conversion or type check.
 */
package jp.co.selrolix.moraroid.json;

import java.lang.reflect.Type;

public class FactoryString implements Factory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class<?> fieldType) {
        return value;
    }
}
