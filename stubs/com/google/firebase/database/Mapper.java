// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
// Maps values to the tree and back as Firebase does. Stored: String, Boolean, Long (whole numbers),
// Double, and sorted maps (lists become keys "0", "1", ...; null and empty maps are dropped). Objects go in
// through their public getters (getX/isX is key x, leading capitals lower-cased) and public fields, and come
// back through a no-argument constructor, then public setters or fields of the same name; @Exclude is honoured.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {
    private Mapper() {
    }

    static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            boolean whole = !(o instanceof Double || o instanceof Float) || d == Math.rint(d) && Math.abs(d) < 1e15;
            return whole ? (Object) ((Number) o).longValue() : (Object) d;
        }
        if (o instanceof Enum) return ((Enum<?>) o).name();
        TreeMap<String, Object> map = new TreeMap<>(Query.KEYS);
        if (o instanceof Map) {
            // Firebase's servers resolve this placeholder; here it becomes the device's clock time
            // at the moment of mapping.
            if (ServerValue.TIMESTAMP.equals(o)) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) put(map, key(String.valueOf(e.getKey())), e.getValue());
        } else if (o instanceof List) {
            for (int i = 0; i < ((List<?>) o).size(); i++) put(map, String.valueOf(i), ((List<?>) o).get(i));
        } else {
            try {
                for (Method m : o.getClass().getMethods())
                    if (m.getParameterTypes().length == 0 && m.getReturnType() != void.class && !Modifier.isStatic(m.getModifiers())
                            && m.getDeclaringClass() != Object.class && !m.isBridge() && !m.isAnnotationPresent(Exclude.class)
                            && (m.getName().matches("get.+") || m.getName().matches("is.+")))
                        put(map, name(m.getName().substring(m.getName().startsWith("get") ? 3 : 2)), m.invoke(o));
                for (Field f : o.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class))
                        put(map, f.getName(), f.get(o));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + o.getClass().getName() + ": " + e);
            }
        }
        // An object with no readable properties yields null, so setValue removes the node, whereas
        // Firebase throws a DatabaseException for a class with no properties to serialize.
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) map.put(key, plain);
    }

    private static String key(String key) {
        if (key.matches(".*[/.#$\\[\\]].*") || key.isEmpty())
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        return key;
    }

    /** Firebase's property name: the name after get/is/set with its leading capitals lower-cased. */
    private static String name(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object toObject(Object v, Type type) {
        if (v == null) return null;
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (c == Object.class) {
            if (!(v instanceof Map)) return v;
            Map<String, Object> map = (Map<String, Object>) v;
            int max = -1;
            for (String k : map.keySet()) max = k.matches("0|[1-9][0-9]{0,8}") ? Math.max(max, Integer.parseInt(k)) : Integer.MAX_VALUE;
            if (max < 2 * map.size()) return toObject(v, List.class);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toObject(e.getValue(), Object.class));
            return out;
        }
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (v instanceof String && c == String.class || v instanceof Boolean && c != String.class) return v;
        } else if (Number.class.isAssignableFrom(c) || c.isPrimitive()) {
            if (v instanceof Number) {
                Number n = (Number) v;
                if (c == Integer.class || c == int.class) {
                    if (n.doubleValue() >= Integer.MIN_VALUE && n.doubleValue() <= Integer.MAX_VALUE) return n.intValue();
                } else if (c == Long.class || c == long.class) return n.longValue();
                else if (c == Double.class || c == double.class) return n.doubleValue();
                else if (c == Float.class || c == float.class) return n.floatValue();
            }
        } else if (c.isEnum()) {
            // An unknown name makes Enum.valueOf throw IllegalArgumentException, where Firebase
            // raises a DatabaseException.
            if (v instanceof String) return Enum.valueOf((Class<Enum>) c, (String) v);
        } else if (v instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) v;
            if (Map.class.isAssignableFrom(c)) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toObject(e.getValue(), arg(type, 1)));
                return out;
            }
            if (Collection.class.isAssignableFrom(c)) {
                List<Object> out = new ArrayList<>();
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    int i = Integer.parseInt(e.getKey());
                    while (out.size() <= i) out.add(null);
                    out.set(i, toObject(e.getValue(), arg(type, 0)));
                }
                return out;
            }
            return toBean(map, c);
        }
        throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }

    private static Type arg(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    private static Object toBean(Map<String, Object> map, Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            entries:
            for (Map.Entry<String, Object> e : map.entrySet()) {
                for (Method m : c.getMethods())
                    if (m.getName().matches("set.+") && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
                            && !m.isAnnotationPresent(Exclude.class) && name(m.getName().substring(3)).equals(e.getKey())) {
                        m.invoke(bean, toObject(e.getValue(), m.getGenericParameterTypes()[0]));
                        continue entries;
                    }
                for (Class<?> k = c; k != Object.class; k = k.getSuperclass())
                    for (Field f : k.getDeclaredFields())
                        if (f.getName().equals(e.getKey()) && !Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                            f.setAccessible(true);
                            f.set(bean, toObject(e.getValue(), f.getGenericType()));
                            continue entries;
                        }
            }
            // Keys that match no setter or field are skipped silently; Firebase logs a warning for
            // each.
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + c.getName() + ": " + e);
        }
    }
}
