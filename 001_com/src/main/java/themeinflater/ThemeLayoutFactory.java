package themeinflater;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

import java.util.ArrayList;

import app.theme.ThemeAttrs;
import skintheme.SkinTheme;

/**
 * Inflater factory of a themed page. It lets the factory that was installed before create each
 * view first, creates the rest itself, and remembers the views whose layout asks for theming:
 * theme:themeMode="true" themes the view's android background, textColor and src, and
 * theme:dyncBackground / theme:dyncVisible name a drawable or a bool resource for the background
 * or the visibility. On a theme change these views and the added listeners are updated.
 */
public class ThemeLayoutFactory implements LayoutInflater.Factory2 {

    public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    public static final String ATTR_BACKGROUND = "background";
    public static final String ATTR_TEXT_COLOR = "textColor";
    public static final String ATTR_SRC = "src";
    public static final String ATTR_VISIBLE = "visible";

    private static final String[] CLASS_PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

    public LayoutInflater mInflater;
    public LayoutInflater.Factory mFactory;
    public ArrayList<ThemeView> mThemeViews = new ArrayList<>();
    public ArrayList<OnThemeChangedListener> mListeners = new ArrayList<>();

    public ThemeLayoutFactory(LayoutInflater inflater, LayoutInflater.Factory factory) {
        mInflater = inflater;
        // A factory wrapping this very instance would recurse.
        mFactory = factory == this ? null : factory;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = null;
        if (mFactory instanceof LayoutInflater.Factory2) {
            view = ((LayoutInflater.Factory2) mFactory).onCreateView(parent, name, context, attrs);
        } else if (mFactory != null) {
            view = mFactory.onCreateView(name, context, attrs);
        }
        if (view == null) {
            view = createView(name, attrs);
        }
        if (view != null) {
            collectThemeAttrs(context, view, attrs);
        }
        return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }

    /**
     * Null lets the inflater create the view itself.
     */
    private View createView(String name, AttributeSet attrs) {
        try {
            if (name.indexOf('.') != -1) {
                return mInflater.createView(name, null, attrs);
            }
            for (String prefix : CLASS_PREFIXES) {
                try {
                    View view = mInflater.createView(name, prefix, attrs);
                    if (view != null) {
                        return view;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void collectThemeAttrs(Context context, View view, AttributeSet attrs) {
        if (attrs.getAttributeBooleanValue(ThemeAttrs.THEME_NAMESPACE, ThemeAttrs.THEME_MODE, false)) {
            String[] names = {ATTR_BACKGROUND, ATTR_TEXT_COLOR, ATTR_SRC};
            for (String attr : names) {
                int id = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, attr, 0);
                if (id != 0) {
                    addThemeView(context, view, attr, id);
                }
            }
        }
        int background = attrs.getAttributeResourceValue(ThemeAttrs.THEME_NAMESPACE, ThemeAttrs.DYNC_BACKGROUND, 0);
        if (background != 0) {
            addThemeView(context, view, ATTR_BACKGROUND, background);
        }
        int visible = attrs.getAttributeResourceValue(ThemeAttrs.THEME_NAMESPACE, ThemeAttrs.DYNC_VISIBLE, 0);
        if (visible != 0) {
            addThemeView(context, view, ATTR_VISIBLE, visible);
        }
    }

    /**
     * Themes the attribute of the view now and again on every theme change.
     */
    public void addThemeView(Context context, View view, String attr, int id) {
        if (view == null || attr == null || id == 0) {
            return;
        }
        ThemeView themeView = new ThemeView(view, attr, id);
        mThemeViews.add(themeView);
        themeView.apply();
    }

    public void addThemeListener(OnThemeChangedListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void applyTheme(boolean isFullTheme) {
        for (int i = 0; i < mThemeViews.size(); i++) {
            mThemeViews.get(i).apply();
        }
        ArrayList<OnThemeChangedListener> listeners = new ArrayList<>(mListeners);
        for (OnThemeChangedListener listener : listeners) {
            listener.onThemeChanged(isFullTheme);
        }
    }

    public void changeTheme(boolean isFullTheme) {
        applyTheme(isFullTheme);
    }

    public void release() {
        mThemeViews.clear();
        mListeners.clear();
    }

    /**
     * One themed attribute of a view.
     */
    public static class ThemeView {
        public View view;
        public String attr;
        public int id;

        public ThemeView(View view, String attr, int id) {
            this.view = view;
            this.attr = attr;
            this.id = id;
        }

        public void apply() {
            try {
                ThemeManager manager = ThemeManager.getInstance();
                if (ATTR_BACKGROUND.equals(attr)) {
                    view.setBackgroundDrawable(manager.getDrawable(id));
                } else if (ATTR_SRC.equals(attr)) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageDrawable(manager.getDrawable(id));
                    }
                } else if (ATTR_TEXT_COLOR.equals(attr)) {
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(textColor(manager));
                    }
                } else if (ATTR_VISIBLE.equals(attr)) {
                    view.setVisibility(manager.getBoolean(id) ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The skin's colour when it has one, else the resource's own (state) colours.
         */
        private ColorStateList textColor(ThemeManager manager) {
            if (APP.mITheme instanceof SkinTheme && ((SkinTheme) APP.mITheme).findItem("color", id) != null) {
                return ColorStateList.valueOf(manager.getColor(id));
            }
            return view.getContext().getResources().getColorStateList(id);
        }
    }
}
