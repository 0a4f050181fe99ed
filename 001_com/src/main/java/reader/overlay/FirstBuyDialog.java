/*
 * Shows a one-time tutorial dialog about buying chapters. It has a title, three swipeable pages
 * each with text above an image, a page indicator, a divider and a dismiss button. The constructor
 * builds the whole layout, and show hands it to a ZYDialog that is created on first use.
 * Per-account flags in SPHelperTemp decide when it appears. markNeeded raises the need flag unless
 * the tutorial is done, shouldShow is true only while it is needed and not done, and any dismissal
 * calls markDone so it does not return for that account.
 */
package reader.overlay;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.iReader.ui.view.widget.RoundImageView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

/**
 * 首次购买章节提示弹窗
 */
public class FirstBuyDialog {

    public Context context;
    public ZYDialog dialog;
    public int radius;
    public int imageWidth;
    public int imageHeight;
    public int sidePadding;
    /**
     * Image width plus side padding on both sides; with 232dp and 40dp that is 312dp, held in
     * pixels.
     */
    public int dialogWidth;
    /**
     * Fixed at 480dp in pixels and also passed to the dialog as its content height.
     */
    public int dialogHeight;
    /**
     * Root view handed to the dialog; built once in the constructor.
     */
    public LinearLayout contentLayout;
    /**
     * Each page view is created on first use and kept, so the pager re-adds the same instance.
     */
    public View contentOneView;
    public View contentTwoView;
    public View contentThreeView;

    public FirstBuyDialog(Context context) {
        this.context = context;
        this.radius = Util.dipToPixel(4);
        this.imageWidth = Util.dipToPixel(232);
        this.imageHeight = Util.dipToPixel(268);
        this.sidePadding = Util.dipToPixel(40);
        this.dialogWidth = imageWidth + sidePadding * 2;
        this.dialogHeight = Util.dipToPixel(480);
        // A null context falls back to the application context before any view is created.
        if (this.context == null) {
            this.context = APP.getAppContext();
        }
        contentLayout = new NightShadowLinearLayout(this.context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        TextView title = new TextView(this.context);
        title.setTextSize(16);
        title.setTextColor(this.context.getResources().getColor(R.color.common_text_primary));
        title.getPaint().setFakeBoldText(true);
        title.setText(getTitle());
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.topMargin = Util.dipToPixel(24);
        titleLayoutParams.bottomMargin = Util.dipToPixel(16);
        // The title is inset by the same side padding as the pages.
        titleLayoutParams.leftMargin = titleLayoutParams.rightMargin = sidePadding;
        title.setLayoutParams(titleLayoutParams);
        contentLayout.addView(title);
        ZYViewPager viewPager = new ZYViewPager(this.context);
        // Zero height with weight 1 lets the pager take whatever height the title, indicator,
        // divider and button leave inside the fixed layout height.
        LinearLayout.LayoutParams viewPagerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        viewPagerLayoutParams.weight = 1f;
        viewPager.setLayoutParams(viewPagerLayoutParams);
        contentLayout.addView(viewPager);
        CirclePageIndicator indicator = new CirclePageIndicator(this.context);
        indicator.setRadius(Util.dipToPixel(2));
        LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        indicatorLayoutParams.topMargin = Util.dipToPixel(20);
        indicatorLayoutParams.bottomMargin = Util.dipToPixel(22);
        indicator.setLayoutParams(indicatorLayoutParams);
        contentLayout.addView(indicator);
        View divide = new View(this.context);
        divide.setBackgroundColor(this.context.getResources().getColor(R.color.common_divider));
        LinearLayout.LayoutParams divideLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.context.getResources().getDimensionPixelSize(R.dimen.common_divider_height));
        divide.setLayoutParams(divideLayoutParams);
        contentLayout.addView(divide);
        TextView button = new TextView(this.context);
        button.setTextColor(this.context.getResources().getColor(R.color.common_text_secondary));
        button.setTextSize(14);
        button.setText(R.string.dialog_i_know);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.select_common_bg_click);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing fires the dialog's dismiss listener, which marks the tutorial done.
                dismissDialog();
            }
        });
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.context.getResources().getDimensionPixelSize(R.dimen.common_line_height));
        button.setLayoutParams(buttonLayoutParams);
        contentLayout.addView(button);
        DialogPagerAdapter dialogPagerAdapter = new DialogPagerAdapter();
        viewPager.setAdapter(dialogPagerAdapter);
        // With a single page the indicator is hidden but keeps its space; otherwise it follows the
        // pager.
        if (dialogPagerAdapter.getCount() == 1) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setViewPager(viewPager);
        }
    }

    /**
     * Drives the adapter's count; getPageViewAt maps every position past 1 to the third page.
     */
    public int getPageCount() {
        return 3;
    }

    /**
     * Positions 0 and 1 give the first two pages; every other position gives the third.
     */
    private View getPageViewAt(int position) {
        if (position == 0) {
            return getContentOneView();
        } else if (1 == position) {
            return getContentTwoView();
        }
        return getContentThreeView();
    }

    public int getContentOneImage() {
        return R.drawable.first_buy_dialog_one;
    }

    public String getContentOneText() {
        return APP.getString(R.string.first_buy_dialog_content_one);
    }

    public String getTitle() {
        return APP.getString(R.string.first_buy_dialog_title);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Builds the dialog only on the first call and reuses it after that. Outside taps do not
     * cancel it, and a call while it is showing does nothing.
     */
    public void show() {
        if (dialog == null) {
            dialog = ZYDialog.newDialog(context)
                    .setBackgroundResource(R.drawable.dialog_rectange_background)
                    .setRadius(context.getResources().getDimensionPixelSize(R.dimen.common_dialog_rectange_radius))
                    .setGravity(Gravity.CENTER)
                    .setContentHeight(dialogHeight)
                    .setContent(contentLayout)
                    .setCanceledOnTouchOutside(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal, by the button or otherwise, records the tutorial as
                            // done.
                            markDone();
                        }
                    })
                    .create();
        }
        if (!isShowing()) {
            dialog.show();
        }
    }

    /**
     * Both flags default to false, so nothing shows until markNeeded has run for the current
     * account.
     */
    public static boolean shouldShow() {
        return SPHelperTemp.getInstance().getBoolean(getNeedKey(), false) && !SPHelperTemp.getInstance().getBoolean(getDoneKey(), false);
    }

    /**
     * Once the tutorial is done, the need flag is never raised again for that account.
     */
    public static void markNeeded() {
        if (!SPHelperTemp.getInstance().getBoolean(getDoneKey(), false)) {
            SPHelperTemp.getInstance().setBoolean(getNeedKey(), true);
        }
    }

    /**
     * Clears need and sets done, so shouldShow returns false from then on and markNeeded stops
     * raising the flag.
     */
    public void markDone() {
        SPHelperTemp.getInstance().setBoolean(getNeedKey(), false);
        SPHelperTemp.getInstance().setBoolean(getDoneKey(), true);
    }

    /**
     * Keys are prefixed with the account user name, so each account keeps its own pair of flags.
     */
    public static String getDoneKey() {
        return Account.getInstance().getUserName() + "firstBuyDialogDone";
    }

    public static String getNeedKey() {
        return Account.getInstance().getUserName() + "firstBuyDialogNeed";
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private View getContentOneView() {
        if (contentOneView == null) {
            contentOneView = createPageView(getContentOneText(), getContentOneImage());
        }
        return contentOneView;
    }

    private View getContentTwoView() {
        if (contentTwoView == null) {
            contentTwoView = createPageView(APP.getString(R.string.first_buy_dialog_content_two), R.drawable.first_buy_dialog_two);
        }
        return contentTwoView;
    }

    private View getContentThreeView() {
        if (contentThreeView == null) {
            contentThreeView = createPageView(APP.getString(R.string.first_buy_dialog_content_three), R.drawable.first_buy_dialog_three);
        }
        return contentThreeView;
    }


    /**
     * Serves the cached page views. destroyItem only detaches a view from the pager, so
     * instantiateItem can attach the same object again. isViewFromObject compares by identity
     * because the view itself is the key object.
     */
    public class DialogPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(getPageViewAt(position));
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getPageViewAt(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * The text sits at the top and the fixed-size rounded image at the bottom of a frame padded by
     * sidePadding on both sides; the same builder makes all three pages.
     */
    private View createPageView(final String contentOneText, final int contentOneImage) {
        FrameLayout layout = new FrameLayout(context);
        layout.setPadding(sidePadding, 0, sidePadding, 0);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView contentOne = new TextView(context);
        contentOne.setText(contentOneText);
        contentOne.setTextSize(12);
        contentOne.setTextColor(context.getResources().getColor(R.color.common_text_tertiary));
        contentOne.setLineSpacing(CONSTANT.DP_LINE_SPACE_12, 1.f);
        contentOne.setIncludeFontPadding(false);
        FrameLayout.LayoutParams contentOneLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentOneLayoutParams.gravity = Gravity.TOP;
        contentOne.setLayoutParams(contentOneLayoutParams);
        layout.addView(contentOne);
        RoundImageView image = new RoundImageView(context);
        image.setRadius(radius);
        image.setImageResource(contentOneImage);
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        imageLayoutParams.gravity = Gravity.BOTTOM;
        image.setLayoutParams(imageLayoutParams);
        layout.addView(image);
        return layout;
    }

}
