/*
 * Sets the number typeface from PluginRely on a Paint or TextView, either always or only when the
 * given tag equals "ding".
 */
package app.reader.util;

import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.torbedor.iReader.plugin.PluginRely;

/**
 * 判断指定标签是否需要应用默认字体
 */
public class TypefaceApplier {

    public static final String typefaceTag = "ding";
    public static volatile TypefaceApplier instance = null;

    public static TypefaceApplier getInstance() {

        if (instance == null) {

            synchronized (TypefaceApplier.class) {

                if (instance == null) {
                    instance = new TypefaceApplier();
                }

            }

        }

        return instance;
    }

    /**
     * A null paint is ignored.
     */
    public void applyDefaultTypeface(Paint paint) {

        if (paint == null) {
            return;
        }

        paint.setTypeface(PluginRely.getTypefaceNumber());
    }

    /**
     * The tag is compared with a non-null constant, so a null tag never matches; a null paint is
     * ignored.
     */
    public void applyTypefaceIfTagged(Paint paint, String tag) {

        if (paint == null) {
            return;
        }

        if (TextUtils.equals(tag, typefaceTag)) {
            paint.setTypeface(PluginRely.getTypefaceNumber());
        }

    }

    /**
     * The view must be non-null whenever the tag matches, because it is used without a null check.
     */
    public void applyTypefaceToView(TextView view, String tag) {

        if (TextUtils.equals(tag, typefaceTag)) {
            view.setTypeface(PluginRely.getTypefaceNumber());
        }

    }

}
