package hook;

import java.lang.reflect.Field;

/**
 * Reflection helpers for the context and inflater hooks.
 */
public class ReflectUtil {

    /**
     * Sets the first field with this name found from the object's class upwards. A missing field
     * or a failed write is ignored, so the hooked object just keeps its own value.
     */
    public static void setField(Object o, String fieldName, Object value) {
        if (o == null || fieldName == null) {
            return;
        }
        for (Class<?> clz = o.getClass(); clz != null; clz = clz.getSuperclass()) {
            try {
                Field field = clz.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Throwable e) {
                return;
            }
        }
    }
}
