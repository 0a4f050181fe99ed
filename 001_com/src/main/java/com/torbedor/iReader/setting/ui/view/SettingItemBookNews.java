/*
 * A settings row that puts a rounded, bordered square cover image and a single-line title on its
 * left side. Its switch reflects a "top" flag. createLeftView builds those views and keeps
 * references to them along with the image size. bind then fills them and stores the link and
 * summary for getLink and getSummary.
 */
package com.torbedor.iReader.setting.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.AdapterImageView;

public class SettingItemBookNews extends SettingItemView {
    public AdapterImageView image;
    public TextView titleView2;
    /**
     * Set in createLeftView and reused by bind as the decode size for both dimensions.
     */
    public int imageSize;
    public String link;
    public String summary;

    public SettingItemBookNews(Context context) {
        super(context);
    }

    @Override
    public View createLeftView() {
        Context context = getContext();
        LinearLayout leftLayout = new LinearLayout(context);
        leftLayout.setPadding(CONSTANT.DP_20, 0, 0, 0);
        leftLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The 32dp square is used for both the layout size and the 1:1 ratio below.
        imageSize = PluginRely.getDimen(R.dimen.dp_32);
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(imageSize, imageSize);
        image = new AdapterImageView(context);
        image.setRatio(1, 1);
        image.setCornerRadius(CONSTANT.DP_4);
        image.setBorderWidth(PluginRely.getDimen(R.dimen.px_2));
        image.setBorderColor(PluginRely.getColor(R.color.common_pressed_mask));
        leftLayout.addView(image, imgLp);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.leftMargin = CONSTANT.DP_8;
        titleLp.gravity = Gravity.CENTER_VERTICAL;
        titleView2 = new TextView(context);
        titleView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.dp_14));
        titleView2.setTextColor(PluginRely.getColor(R.color.common_text_primary));
        titleView2.setSingleLine();
        // The title stays on one line and is cut with an ellipsis at the end.
        titleView2.setEllipsize(TextUtils.TruncateAt.END);
        leftLayout.addView(titleView2, titleLp);
        return leftLayout;
    }

    public void bind(String imgUrl, String link, String summary, boolean top) {
        // The previous bitmap is cleared first, so a rebound row never shows the old cover while
        // loading or when the new URL is empty.
        image.setImageBitmap(null);
        if (!TextUtils.isEmpty(imgUrl)) {
            // Loads at imageSize by imageSize with ARGB_8888. An empty or null URL leaves the
            // image blank.
            PluginRely.loadImage(image, imgUrl, imageSize, imageSize, Bitmap.Config.ARGB_8888);
        }
        // The summary text doubles as the visible title.
        titleView2.setText(summary);
        this.link = link;
        this.summary = summary;
        // The switch shows the top flag.
        setSwitchChecked(top);
    }

    public String getLink() {
        return link;
    }

    public String getSummary() {
        return summary;
    }

    public SettingItemBookNews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingItemBookNews(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = 21)
    public SettingItemBookNews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
