/*
 * An AppCompatActivity base that routes layout inflation through a ThemeLayoutFactory installed on
 * its LayoutInflater. It registers with ThemeManager from onCreate to onDestroy. On a theme change
 * it reapplies the theme to tracked views and refreshes the status bar mode.
 */
package com.torbedor.iReader.theme.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

import themeinflater.ThemeLayoutFactory;

import statusbar.StatusBarHelper;

@SuppressLint("Registered")
public class ThemeFragmentActivity extends AppCompatActivity implements OnThemeChangedListener, IAddThemeView {

    public LayoutInflater mInflater;
    public ThemeLayoutFactory mFactory;

    public void setlayoutInflater(LayoutInflater inflater) {
        mInflater = inflater;
    }

    @Override
    @NonNull
    public LayoutInflater getLayoutInflater() {
        // Before onCreate, and when setlayoutInflater was not called, the activity's default
        // inflater is returned.
        return null == mInflater ? super.getLayoutInflater() : mInflater;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.time("ThemeFragmentActivity 1");
        ThemeManager.getInstance().attach(this);
        // Runs after super.onCreate, so any Factory2 installed by then is captured and passed to
        // the new factory. Subclasses must inflate after calling super.onCreate for their views to
        // be themed.
        mInflater = getLayoutInflater();
        mFactory = new ThemeLayoutFactory(mInflater, mInflater.getFactory2());
        try {
            // Same reflection as in ThemeFragment: clearing mFactorySet allows a second factory,
            // and mFactory2 is also set directly. On failure only a stack trace is printed.
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.setBoolean(mInflater, false);
            mInflater.setFactory2(mFactory);
            Util.setField(mInflater, "mFactory2", mFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOG.time("ThemeFragmentActivity 2");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().detach(this);
        mFactory.release();
    }


    @Override
    public void addThemeView(View view, String attr, int id) {
        mFactory.addThemeView(this, view, attr, id);
    }

    @Override
    public void onThemeChanged(boolean isFullTheme) {
        mFactory.applyTheme(isFullTheme);
        // The status bar mode is recomputed from ThemeUtil.needAddStatusCover on each theme
        // change.
        StatusBarHelper.updateStatusBarMode(this, ThemeUtil.needAddStatusCover());
    }

    @Override
    public void addThemeView(OnThemeChangedListener o) {
        mFactory.addThemeListener(o);
    }
}
