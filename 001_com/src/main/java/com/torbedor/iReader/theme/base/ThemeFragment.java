/*
 * A Fragment that inflates its views through its own cloned LayoutInflater fitted with a
 * ThemeLayoutFactory, so themed views can be tracked and recoloured. It registers with
 * ThemeManager while attached and forwards theme changes to the factory. onAttach must run before
 * inflation or addThemeView, since mFactory exists only between attach and detach.
 */
package com.torbedor.iReader.theme.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

import themeinflater.ThemeLayoutFactory;

public class ThemeFragment extends Fragment implements IAddThemeView, OnThemeChangedListener {
    public LayoutInflater mInflater;
    public ThemeLayoutFactory mFactory;

    @Override
    public void addThemeView(View view, String attr, int id) {
        mFactory.addThemeView(getActivity(), view, attr, id);
    }

    @Override
    public void addThemeView(OnThemeChangedListener o) {
        mFactory.addThemeListener(o);
    }

    /**
     * The inflater is cloned and the factory is built once per attach. The previous
     * Factory2 is handed to the new factory.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A non-null inflater here came from setLayoutInflater and is used as given rather than
        // cloned.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(activity).cloneInContext(activity);
        }
        if (mFactory == null) {
            mFactory = new ThemeLayoutFactory(mInflater, mInflater.getFactory2());
        }

        try {
            // LayoutInflater normally accepts a factory only once. Clearing mFactorySet lets
            // setFactory2 run again on an inflater that already has one, and mFactory2 is then
            // also written directly by name. If reflection fails, only a stack trace is printed.
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.setBoolean(mInflater, false);
            mInflater.setFactory2(mFactory);
            Util.setField(mInflater, "mFactory2", mFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ThemeManager.getInstance().attach(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ThemeManager.getInstance().detach(this);
        // Nulling both fields makes the next onAttach clone a fresh inflater and build a new
        // factory.
        mFactory.release();
        mFactory = null;
        mInflater = null;
    }

    public void setLayoutInflater(LayoutInflater layoutInflater) {
        mInflater = layoutInflater;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {

        // Returning the themed inflater makes the fragment's views inflate through mFactory.
        return mInflater;
    }

    @Override
    public void onThemeChanged(boolean isFullTheme) {
        mFactory.applyTheme(isFullTheme);
    }
}
