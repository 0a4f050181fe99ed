/*
 * Wraps a Context so that resources come from its application context while the class loader stays
 * that of the wrapped context, both captured once in the constructor. It also offers static
 * pass-throughs to APP's attach and create hooks and a reflective field setter.
 */
package app.reader.util;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import java.lang.reflect.Field;

/**
 * 包装Context，使用ApplicationContext的Resources和原Context的ClassLoader.
 */
public class PluginContextWrapper extends ContextWrapper {

    public Resources resources = null;
    public ClassLoader classLoader = null;

    public PluginContextWrapper(Context base) {
        super(base);
        resources = base.getApplicationContext().getResources();
        classLoader = base.getClassLoader();
    }

    public static void initAttach(Application application) {
        APP.onApplicationAttachBaseContext(application);
    }

    public static void initCreate(Application application) {
        APP.onApplicationCreated(application);
    }

    /**
     * Walks from the object's class up through every superclass and sets each declared field with
     * this name, so a name shadowed at several levels is set at every level. Missing fields and
     * access errors are ignored.
     */
    public static void setFieldValue(Object o, String fieldName, Object newValue) {
        if (o == null || TextUtils.isEmpty(fieldName)) {
            return;
        }
        for (Class<?> clz = o.getClass(); clz != null; clz = clz.getSuperclass()) {
            try {
                Field field = clz.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(o, newValue);
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Resources getResources() {
        return resources;
    }

}
