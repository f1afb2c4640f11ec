/*
 * Builds the target object for a JSON map by asking a ClassLocator for its class, creating an
 * instance through its no-argument constructor and handing it back to the ObjectBinder to fill.
 * Collection, Map and plain-object instances go to bindIntoCollection, bindIntoMap and
 * bindIntoObject respectively.
 */
package jp.co.selrolix.moraroid.json;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

public class FactoryClassLocator implements Factory {

    private ClassLocator locator;

    public FactoryClassLocator(ClassLocator locator) {
        this.locator = locator;
    }

    /**
     * ClassLocatorの実装によってターゲットの型を決定します
     * @return null可
     */
    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class<?> fieldType) throws Exception {
        // The value must be the parsed map; any other type throws ClassCastException here.
        Map<?, ?> map = (Map<?, ?>) value;
        Class<?> clazz = locator.locate(map, context.getCurrentPath());
        if (clazz == null) {
            return null;
        }

        Constructor<?> constructor = clazz.getDeclaredConstructor();
        // setAccessible lets private no-argument constructors work; a class without one throws
        // NoSuchMethodException.
        constructor.setAccessible(true);
        Object instance = constructor.newInstance();

        if (instance instanceof Collection) {
            return context.bindIntoCollection((Collection<?>) value, (Collection<?>) instance, targetType);
        }
        if (instance instanceof Map) {
            // Key and value types come from the generic declaration, so Map<String, Integer> gives
            // String and Integer; a raw target passes null for both.
            ParameterizedType parameterizedType = targetType instanceof ParameterizedType ? (ParameterizedType) targetType : null;
            if (parameterizedType != null) {
                return context.bindIntoMap(
                        map,
                        (Map<?, ?>) instance,
                        parameterizedType.getActualTypeArguments()[0],
                        parameterizedType.getActualTypeArguments()[1]);
            } else {
                return context.bindIntoMap(map, (Map<?, ?>) instance, null, null);
            }
        }
        return context.bindIntoObject(map, instance, clazz);
    }
}
