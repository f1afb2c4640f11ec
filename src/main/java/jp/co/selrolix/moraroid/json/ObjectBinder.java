/*
 * Converts the Map/List/scalar tree into typed objects by walking it recursively alongside the
 * target type. bind checks first for a factory registered at the current path, then for one
 * registered for the raw class. It then handles arrays, collections, maps, booleans and floating
 * types, and finally builds a bean and fills its public fields. currentPath is shared mutable
 * state: map and bean binding push each key before recursing and pop it in finally, so factories
 * and error messages see the position of the value being bound.
 */
package jp.co.selrolix.moraroid.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.List;
import java.util.Map;

/**
 * JSONReaderが読み込んだMap/Listの木を、変換先クラスのpublicフィールドへバインドする。
 * <ul>
 * <li>use()で登録したFactoryがある位置では、そのFactoryで値を作る(JSONParserはルートにFactoryClassLocatorを登録する)</li>
 * <li>int/long/Stringのフィールドは型ごとのFactory(FactoryInteger/FactoryLong/FactoryString)で作る。
 * 数値を文字列で受け取った場合も数値に変換される</li>
 * <li>配列・Collection・Mapは要素ごとに要素の型へバインドし、それ以外のクラスは入れ子のBeanとして
 * 引数なしコンストラクタで生成してからフィールドをバインドする</li>
 * </ul>
 * JSONにないキーのフィールドは初期値のまま、フィールドにないキーは無視する。
 * JSONのnullはプリミティブ型のフィールドでは初期値のまま、それ以外ではnullになる。
 */
public class ObjectBinder {

    /**
     * Shared by every bind call of this binder; it is mutated in place and compared with the
     * pathFactories keys by value.
     */
    private final Path currentPath = new Path();
    /**
     * Looked up with the live currentPath, which works because Path equality and hash follow its
     * name list; the root is the empty path.
     */
    private final Map<Path, Factory> pathFactories = new HashMap<Path, Factory>();
    /**
     * Keyed by raw class, so int and Integer share one factory instance.
     */
    private final Map<Class<?>, Factory> typeFactories = new HashMap<Class<?>, Factory>();

    public ObjectBinder() {
        Factory integer = new FactoryInteger();
        Factory lng = new FactoryLong();
        typeFactories.put(int.class, integer);
        typeFactories.put(Integer.class, integer);
        typeFactories.put(long.class, lng);
        typeFactories.put(Long.class, lng);
        typeFactories.put(String.class, new FactoryString());
    }

    /**
     * 指定した位置の値をfactoryで生成するように登録する
     */
    public void use(Path path, Factory factory) {
        // A later registration for an equal path replaces the earlier one.
        pathFactories.put(path, factory);
    }

    public Path getCurrentPath() {
        return currentPath;
    }

    /**
     * ルートの値をバインドする
     */
    public Object bind(Object source) throws Exception {
        // There is no target type at the root, so without a root path factory the tree comes back
        // unchanged.
        return bind(source, null);
    }

    private Object bind(Object value, Type targetType) throws Exception {
        // raw is null for Type kinds other than classes and parameterized types, such as type
        // variables, and such values then pass through as read.
        Class<?> raw = rawClass(targetType);
        Factory factory = pathFactories.get(currentPath);
        if (factory != null) {
            // Path factories take precedence over everything, even a null target type, but are
            // never called for a JSON null.
            return value == null ? null : factory.instantiate(this, value, targetType, raw);
        }
        // With no usable type, or with Object, the JSON value is kept as parsed, for example a
        // Long or a Map.
        if (value == null || raw == null || raw == Object.class) {
            return value;
        }
        factory = typeFactories.get(raw);
        if (factory != null) {
            return factory.instantiate(this, value, targetType, raw);
        }
        if (raw.isArray()) {
            List<?> list = asList(value);
            Object array = Array.newInstance(raw.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Object element = bind(list.get(i), raw.getComponentType());
                // Null elements leave primitive slots at their default; for example [1,null,3]
                // into int[] gives {1,0,3}.
                if (element != null || !raw.getComponentType().isPrimitive()) {
                    Array.set(array, i, element);
                }
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            // Interfaces get a concrete collection from newCollection; concrete classes need a
            // no-argument constructor.
            Collection<?> target = raw.isInterface() ? newCollection(raw) : (Collection<?>) newInstance(raw);
            return bindIntoCollection(asList(value), target, targetType);
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<?, ?> target = raw.isInterface() ? new LinkedHashMap<Object, Object>() : (Map<?, ?>) newInstance(raw);
            // A raw Map without type arguments binds keys and values with null types, leaving them
            // as read.
            Type[] args = (targetType instanceof ParameterizedType)
                    ? ((ParameterizedType) targetType).getActualTypeArguments() : new Type[]{null, null};
            return bindIntoMap(asMap(value), target, args[0], args[1]);
        }
        // Accepts a Boolean, any number (non-zero after intValue is true, so 2 gives true and 0.5
        // gives false) or a string, where only "true", ignoring case, is true.
        if (raw == boolean.class || raw == Boolean.class) {
            if (value instanceof Boolean) return value;
            if (value instanceof Number) return ((Number) value).intValue() != 0;
            return Boolean.valueOf(value.toString());
        }
        // Strings are parsed, so "1.5" binds as 1.5; a non-numeric string throws
        // NumberFormatException, which bindIntoObject turns into a JSONException carrying the
        // path.
        if (raw == double.class || raw == Double.class) {
            return (value instanceof Number) ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
        }
        if (raw == float.class || raw == Float.class) {
            return (value instanceof Number) ? ((Number) value).floatValue() : Float.valueOf(value.toString());
        }
        // A value already of the target class is kept, for example a BigDecimal bound to a Number
        // field.
        if (raw.isInstance(value)) {
            return value;
        }
        // Anything else is a nested bean: the value must be a JSON object, and the class needs a
        // no-argument constructor of any visibility.
        return bindIntoObject(asMap(value), newInstance(raw), raw);
    }

    /**
     * リストの各要素を、targetTypeの要素型へバインドしてtargetへ追加する
     */
    @SuppressWarnings("unchecked")
    public Object bindIntoCollection(Collection<?> value, Collection<?> target, Type targetType) throws Exception {
        // Without a parameterized type the elements are kept as read.
        Type elementType = (targetType instanceof ParameterizedType)
                ? ((ParameterizedType) targetType).getActualTypeArguments()[0] : null;
        // Elements add no path segment, so they are bound and reported under the collection's own
        // path.
        for (Object element : value) {
            ((Collection<Object>) target).add(bind(element, elementType));
        }
        return target;
    }

    /**
     * 各値をvalueTypeへバインドしてtargetへ入れる。キーはJSONのキー文字列をkeyTypeへバインドしたもの
     */
    @SuppressWarnings("unchecked")
    public Object bindIntoMap(Map<?, ?> input, Map<?, ?> target, Type keyType, Type valueType) throws Exception {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            // Keys are bound from their string form to keyType, so a non-String key type goes
            // through that type's factory or conversion.
            String key = String.valueOf(entry.getKey());
            // Pushes before binding and pops in finally, so the path stays balanced even when
            // binding throws.
            currentPath.enqueue(key);
            try {
                ((Map<Object, Object>) target).put(bind(key, keyType), bind(entry.getValue(), valueType));
            } finally {
                currentPath.pop();
            }
        }
        return target;
    }

    /**
     * targetのpublicフィールド(継承分を含む、static/finalを除く)へ、同名のキーの値をバインドする
     */
    public Object bindIntoObject(Map<?, ?> input, Object target, Type targetType) throws Exception {
        // getFields returns public fields, including inherited ones; non-public fields are never
        // set.
        for (Field field : target.getClass().getFields()) {
            int mod = field.getModifiers();
            // Static and final fields are skipped, and a key absent from the JSON leaves the field
            // at its initial value.
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !input.containsKey(field.getName())) {
                continue;
            }
            currentPath.enqueue(field.getName());
            try {
                Object value = bind(input.get(field.getName()), field.getGenericType());
                // A null for a primitive field keeps its initial value, since Field.set would
                // reject null there.
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(target, value);
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                // Type mismatches become a JSONException prefixed with the field path, for example
                // "[album.price] ...".
                throw new JSONException(currentPath + " " + e.getMessage());
            } finally {
                currentPath.pop();
            }
        }
        return target;
    }

    private List<?> asList(Object value) {
        if (!(value instanceof List)) {
            // The message names the path and the offending value.
            throw new JSONException(currentPath + " array expected: " + value);
        }
        return (List<?>) value;
    }

    private Map<?, ?> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new JSONException(currentPath + " object expected: " + value);
        }
        return (Map<?, ?>) value;
    }

    /**
     * Returns the first of ArrayList, LinkedHashSet and TreeSet that the interface accepts: List
     * or Collection get ArrayList, Set gets LinkedHashSet, SortedSet gets TreeSet, and Queue or
     * Deque get LinkedList.
     */
    private static Collection<Object> newCollection(Class<?> raw) {
        if (raw.isAssignableFrom(ArrayList.class)) return new ArrayList<Object>();
        if (raw.isAssignableFrom(LinkedHashSet.class)) return new LinkedHashSet<Object>();
        if (raw.isAssignableFrom(TreeSet.class)) return new TreeSet<Object>();
        return new LinkedList<Object>();
    }

    private static Object newInstance(Class<?> clazz) throws Exception {
        // setAccessible lets private constructors work; a class without a no-argument constructor
        // throws NoSuchMethodException.
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Unwraps a parameterized type such as List<String> to List; other Type kinds give null.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        return null;
    }
}

