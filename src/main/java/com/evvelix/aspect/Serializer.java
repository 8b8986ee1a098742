/*
 * Turns values into forms built only from strings, Object arrays and maps. Wrappers and strings
 * become their toString text, arrays are converted element by element, and API classes become
 * their class name. Any other object becomes a SerializedMap of its non-static fields. Only the
 * object handed in is expanded: its fields hold text, arrays or class names.
 */
package com.evvelix.aspect;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Turns objects into the serializable values that a recording keeps
 * 
 */
public class Serializer {

    /**
     * @param clazz class to check
     * @return true for the eight primitive wrappers and String
     */
    public static boolean isSuperPrimitive(Class clazz) {
        // Values read reflectively arrive boxed, so checking the wrapper classes also covers
        // primitive fields and primitive array elements.
        return clazz == String.class || clazz == Integer.class || clazz == Long.class
            || clazz == Short.class || clazz == Byte.class || clazz == Character.class
            || clazz == Boolean.class || clazz == Float.class || clazz == Double.class;
    }

    /**
     * Serializes any value with the checks of AspectUtil.getCallSignature(JoinPoint), in its order.
     * 
     * @param object the value, may be null
     */
    public static Object serializeAny(Object object) {
        // Deep mode: a non-API object becomes a full SerializedMap and not just its class name.
        return serializeValue(object, true);
    }

    /**
     * @param array an array, of objects or of primitives
     * @return serializeAny of each element
     */
    public static Object[] serializeArray(Object array) {
        // Deep as well, so each element that is a non-API object gets its own SerializedMap.
        return serializeElements(array, true);
    }

    /**
     * @param object the object to serialize, may be null
     * @return its class name and the values of its non-static fields, up to the first API class
     */
    public static SerializedMap serialize(Object object) {
        if (object == null) {
            return null;
        }
        SerializedMap serializedMap = new SerializedMap();
        serializedMap.put(AspectUtil.CLASS_NAME, object.getClass().getName());
        // Walks from the object's class up the superclass chain and stops at the first class that
        // AspectUtil.isAPIClass reports, so fields of API superclasses are left out. Keys are
        // plain field names, so a superclass field with the same name as a subclass field
        // overwrites the subclass value.
        for (Class clazz = object.getClass(); clazz != null && !AspectUtil.isAPIClass(clazz.getName());
                clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        // setAccessible lets private fields be read. If it or the read throws, the
                        // field is recorded as null instead of stopping the whole serialization.
                        field.setAccessible(true);
                        // a nested object is kept by its class name only, so cycles cannot recurse
                        serializedMap.put(field.getName(), serializeValue(field.get(object), false));
                    } catch (Exception exception) {
                        serializedMap.put(field.getName(), null);
                    }
                }
            }
        }
        return serializedMap;
    }

    // deep: whether an object that is no API class becomes a SerializedMap or its class name
    private static Object serializeValue(Object object, boolean deep) {
        if (object == null) {
            return null;
        }
        Class clazz = object.getClass();
        if (isSuperPrimitive(clazz)) {
            // For example, Integer 42 becomes "42" and Character x becomes "x".
            return object.toString();
        }
        if (clazz.isArray()) {
            // Arrays are converted in both modes, so an array-valued field keeps its elements, and
            // nested arrays recurse level by level with the same deep flag.
            return serializeElements(object, deep);
        }
        // API classes are never expanded, even in deep mode. In shallow mode every other remaining
        // object is reduced to its class name.
        if (AspectUtil.isAPIClass(clazz.getName()) || !deep) {
            return clazz.getName();
        }
        return serialize(object);
    }

    private static Object[] serializeElements(Object array, boolean deep) {
        // Array.getLength and Array.get also work on primitive arrays, boxing each element. A
        // non-array argument throws IllegalArgumentException.
        Object[] serialized = new Object[Array.getLength(array)];
        for (int i = 0; i < serialized.length; i++) {
            serialized[i] = serializeValue(Array.get(array, i), deep);
        }
        return serialized;
    }
}
