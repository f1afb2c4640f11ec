package jp.co.selrolix.moraroid.json;

import java.lang.reflect.Type;

/**
 * Turns one parsed JSON value into the object a field needs.
 */
public interface Factory {
    Object instantiate(ObjectBinder context, Object value, Type targetType, Class<?> fieldType) throws Exception;
}
