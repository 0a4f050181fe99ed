/*
 * Rewrites an explicit intent's target class to the class named in the application's manifest
 * meta-data under that class name, and caches each result in componentAliases. The intent is
 * changed in place and returned. If it has no component or class name, or anything throws, it
 * comes back unchanged.
 */
package app.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.concurrent.ConcurrentHashMap;

public class IntentAliasRouter {

    public static Intent resolveAliasIntent(Context context, Intent intent) {

        try {

            ComponentName component = intent.getComponent();

            if (component != null) {

                String targetClassName = component.getClassName();

                if (targetClassName != null) {

                    // A cached value, even a class mapped to itself, skips the PackageManager
                    // query.
                    String actualClassName = componentAliases.get(targetClassName);

                    if (actualClassName == null) {

                        PackageManager pm = context.getPackageManager();

                        // The meta-data bundle is keyed by the requested class name, and its value
                        // names the class to launch instead.
                        actualClassName = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(intent.getComponent().getClassName());

                        if (actualClassName == null) {

                            actualClassName = targetClassName;

                        }

                    }

                    if (actualClassName != null) {

                        componentAliases.put(targetClassName, actualClassName);

                        if (!actualClassName.equals(targetClassName)) {

                            // Built with the context's package, so the alias must name a class in
                            // this application.
                            ComponentName newName = new ComponentName(context, actualClassName);

                            intent.setComponent(newName);

                        }

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return intent;

    }

    /**
     * Shared across threads; maps each requested class name to its resolved class name, including
     * identity mappings.
     */
    public static ConcurrentHashMap<String, String> componentAliases = new ConcurrentHashMap<String, String>();

}
