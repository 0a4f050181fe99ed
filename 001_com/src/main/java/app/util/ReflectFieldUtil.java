package app.util;

import java.lang.reflect.Field;

/**
 * Reads and writes fields by name, including private fields declared by a superclass.
 */
public class ReflectFieldUtil {

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * The field's value, or null when the object has no such field or it cannot be read.
     */
    public static Object getFieldValue(Object target, String name) {
        if (target == null || name == null) {
            return null;
        }
        Field field = findField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the field; returns false when the object has no such field or it cannot be written.
     */
    public static boolean setFieldValue(Object target, String name, Object value) {
        if (target == null || name == null) {
            return false;
        }
        Field field = findField(target.getClass(), name);
        if (field == null) {
            return false;
        }
        try {
            field.set(target, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
