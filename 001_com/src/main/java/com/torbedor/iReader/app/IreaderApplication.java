/*
 * Application class that makes itself reachable through sInstance and lets resources, assets,
 * theme, class loader and service intents be redirected at runtime. attachBaseContext sets
 * sInstance and attaches the context hooks, and onCreate records the main thread and creates
 * mMainHandler; post and runOnMainThread depend on both, so they need onCreate to have run.
 * getResources, getAssets and getTheme prefer sNowResources when it is set, writing it into
 * context fields by reflection so later lookups agree. Service calls are rewritten through
 * IntentAliasRouter, and each activity start is announced by an ActionManager broadcast.
 */
package com.torbedor.iReader.app;

import hook.ContextHelper;
import hook.ReflectUtil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.multidex.MultiDexApplication;

import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.idea.ActionManager;

import app.intent.IntentAliasRouter;
import app.reader.util.PluginContextWrapper;

public class IreaderApplication extends MultiDexApplication {
    public static IreaderApplication sInstance;
    public PluginContextWrapper mAppContext = null;
    public Handler mMainHandler;
    /**
     * Overrides getClassLoader when non-null; volatile so a loader set on one thread is seen by
     * others.
     */
    public volatile ClassLoader classLoader = null;
    /**
     * Per-instance resources; onConfigurationChanged copies its configuration and display metrics
     * onto sNowResources when the two objects differ.
     */
    public volatile android.content.res.Resources mNowResources;
    /**
     * Static resources read and written through synchronized accessors; when null, getAssets uses
     * the platform assets and getResources falls back after reporting a crash.
     */
    public static volatile android.content.res.Resources sNowResources;
    /**
     * The resources object the theme was last rebuilt for; getTheme compares against it to detect
     * a swap.
     */
    public Resources lastResources = null;
    public Thread mMainThread;

    public static IreaderApplication getInstance() {
        return sInstance;
    }

    public static synchronized Resources getNowResources() {
        return sNowResources;
    }

    public static synchronized void setNowResources(Resources mNowResources) {
        IreaderApplication.sNowResources = mNowResources;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * super runs first so the base context exists before ContextHelper and PluginContextWrapper
     * attach to it.
     */
    @Override
    public void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(base);
        sInstance = this;
        ContextHelper.attach(this);
        PluginContextWrapper.initAttach(this);
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    public Handler getHandler() {
        return mMainHandler;
    }

    /**
     * The application itself as a Context, for static callers.
     */
    public static Context c() {
        return sInstance;
    }

    public final void post(Runnable r) {
        mMainHandler.post(r);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Intent i = IntentAliasRouter.resolveAliasIntent(IreaderApplication.this, service);
        return super.bindService(i, conn, flags);
    }

    /**
     * Runs r inline when called on the recorded main thread; otherwise it queues r on mMainHandler
     * to run later.
     */
    public final void runOnMainThread(Runnable r) {
        if (!Thread.currentThread().equals(mMainThread)) {
            mMainHandler.post(r);
        } else {
            r.run();
        }
    }

    public final void runOnUiThread(Runnable r) {
        runOnMainThread(r);
    }

    @Override
    public AssetManager getAssets() {
        if (getNowResources() != null) {
            return getNowResources().getAssets();
        }
        return super.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        if (classLoader != null) {
            return classLoader;

        } else {
            return super.getClassLoader();
        }
    }

    /**
     * When sNowResources is set and differs from the base resources, it writes it into the base
     * context's mResources field so lookups through the base context return the same object.
     */
    @Override
    public Resources getResources() {
        if (getNowResources() != null) {
            if (super.getResources() != getNowResources()) {
                ReflectUtil.setField(getBaseContext(), "mResources", getNowResources());
            }
            return getNowResources();
        } else {
            CrashHandler.throwCustomCrash(new Exception("mNowResources is null"));
        }
        return super.getResources();
    }

    /**
     * The layout inflater's mContext field is set to this application, so inflation goes through
     * this class's overrides. For any other service name, a Throwable from the platform lookup
     * yields null.
     */
    @Override
    public Object getSystemService(String layout_inflater) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(layout_inflater)) {
            LayoutInflater lf = (LayoutInflater) super.getSystemService(layout_inflater);
            lf.cloneInContext(this);
            ReflectUtil.setField(lf, "mContext", this);
            return lf;
        }
        try {
            return super.getSystemService(layout_inflater);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Synchronized so two threads cannot interleave the field resets. When resources change,
     * mResources is replaced and the cached mTheme is cleared on both the base context and this
     * object, so super.getTheme builds a fresh theme from the new resources.
     */
    @Override
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources res = getResources();
            if (res != null) {
                if (lastResources != res) {
                    lastResources = res;
                    PluginContextWrapper.setFieldValue(getBaseContext(), "mResources", res);
                    PluginContextWrapper.setFieldValue(getBaseContext(), "mTheme", null);
                    PluginContextWrapper.setFieldValue(IreaderApplication.this, "mResources", res);
                    ReflectUtil.setField(IreaderApplication.this, "mTheme", null);
                }
            }
            return super.getTheme();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getNowResources() != null && mNowResources != null) {
            if (getNowResources() != mNowResources) {
                getNowResources().updateConfiguration(mNowResources.getConfiguration(), mNowResources.getDisplayMetrics());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = new PluginContextWrapper(this);
        mMainThread = Thread.currentThread();
        mMainHandler = new Handler();
        PluginContextWrapper.initCreate(this);
        // SDK_INT greater than 28 means API level 29 or later.
        if (Build.VERSION.SDK_INT > 28) {
            APP.initWebViewThread();
        }
    }

    /**
     * Both startActivity overloads first broadcast a copy of the intent's extras with the action
     * startActivity and a hasComponent flag (true when an explicit component is set), then start
     * the activity unchanged.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.putExtras(intent);
        broadCastIntent.putExtra("hasComponent", intent.getComponent() == null ? false : true);
        broadCastIntent.setAction("startActivity");
        ActionManager.sendBroadcast(broadCastIntent);

        super.startActivity(intent, options);
    }

    /**
     * A null intent returns null. Any failure while resolving or starting also returns null
     * instead of throwing.
     */
    @Override
    public ComponentName startService(Intent service) {
        if (service == null) return null;
        try {
            Intent i = IntentAliasRouter.resolveAliasIntent(this, service);
            return super.startService(i);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean stopService(Intent name) {
        // Any Throwable while resolving the alias or stopping returns false.
        try {
            Intent i = IntentAliasRouter.resolveAliasIntent(this, name);
            return super.stopService(i);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.putExtras(intent);
        broadCastIntent.putExtra("hasComponent", intent.getComponent() == null ? false : true);
        broadCastIntent.setAction("startActivity");
        ActionManager.sendBroadcast(broadCastIntent);

        super.startActivity(intent);
    }

}
