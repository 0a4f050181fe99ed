/*
 * A vertical, horizontally centered placeholder page that inflates R.layout.common_default_page
 * into itself and keeps references to its image, tip text and jump row. Setters replace the
 * picture and texts. setJumpDesc either shows the jump row with a click action or hides it.
 * hideTipAndImage and showTipAndImage always toggle the image, but change the tip and jump parts
 * only when those currently hold text.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.reject.VersionCode;

import app.util.StringUtil;

/*****************************************************
 * @description:通用空页面
 */
public class CommonDefaultPage extends LinearLayout {

    public ImageView image;
    public TextView  tips;
    public View      jumpView;
    public TextView  jumpDesc;

    public CommonDefaultPage(Context context) {
        this(context, null);
    }

    public CommonDefaultPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);//此ViewGroup是一个垂直分布的布局
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Inflating with this as root attaches the layout's views directly to this LinearLayout,
        // so the findViewById lookups below must come after it.
        LayoutInflater.from(context).inflate(R.layout.common_default_page, this);
        image = findViewById(R.id.common_default_img);
        tips = findViewById(R.id.common_default_desc);
        jumpView = findViewById(R.id.common_default_jump);
        jumpDesc = findViewById(R.id.common_default_jump_desc);
    }

    /**
     * 设置图标和提示文本
     */
    public void setImageTips(@DrawableRes int drawableRes, @StringRes int strRes) {
        image.setImageResource(drawableRes);
        tips.setText(strRes);
    }

    /**
     * 设置插图
     */
    public void setImage(@DrawableRes int drawableRes) {
        image.setImageResource(drawableRes);
    }

    /**
     * 设置提示
     */
    public void setTips(String tip) {
        tips.setText(tip);
    }

    @VersionCode(11100)
    public void setTipTextColor(@ColorInt int color) {
        tips.setTextColor(color);
    }

    public void setJumpDesc(@StringRes int stringRes, Runnable jumpListener) {
        // Resolves the string through APP and then follows the same show or hide rules as the
        // String overload.
        setJumpDesc(APP.getString(stringRes), jumpListener);
    }

    public void setJumpDesc(String jumpDesc, final Runnable jumpListener) {
        // An empty description or a null listener hides the whole row, so both are needed to show
        // it; hiding does not clear a listener set earlier.
        if (StringUtil.isEmpty(jumpDesc) || jumpListener == null) {
            jumpView.setVisibility(GONE);
        } else {
            jumpView.setVisibility(VISIBLE);
            this.jumpDesc.setText(jumpDesc);
            jumpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpListener.run();
                }
            });
        }
    }

    @VersionCode(11700)
    public void hideTipAndImage(){
        image.setVisibility(GONE);
        // A tip with no text is left in whatever visibility it already had.
        if (!TextUtils.isEmpty(tips.getText())){
            tips.setVisibility(GONE);
        }

        // The row and its label are hidden together, and only when the label has text.
        if (!TextUtils.isEmpty(jumpDesc.getText())){
            jumpView.setVisibility(GONE);
            jumpDesc.setVisibility(GONE);
        }
    }
    @VersionCode(11700)
    public void showTipAndImage(){
        image.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(tips.getText())){
            tips.setVisibility(VISIBLE);
        }

        // Mirrors hideTipAndImage, so an empty jump label never makes the row reappear here.
        if (!TextUtils.isEmpty(jumpDesc.getText())){
            jumpView.setVisibility(VISIBLE);
            jumpDesc.setVisibility(VISIBLE);
        }
    }
}
