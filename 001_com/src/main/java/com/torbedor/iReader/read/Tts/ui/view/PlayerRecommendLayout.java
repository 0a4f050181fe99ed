/*
 * Shows a bold one-line title followed by recommended books laid out three per row.
 * setRecommendBean only stores the data, resets itemWidth to zero and requests layout. The rows
 * are built in onMeasure, which derives the item width from the measured width and calls
 * populateBooks whenever that width changes. populateBooks keeps the title row at child index 0
 * and replaces every row after it, and item clicks reach the listener with a one-based position.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Tts.bean.TTSPlayPage;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class PlayerRecommendLayout extends LinearLayout {

    public TextView titleView;
    public int itemWidth;
    public TTSPlayPage.RecommendBean recommendBean;
    public int smallGap = Util.dipToPixel(getContext(), 10);
    public int sidePadding = Util.dipToPixel(getContext(), 16);
    public int itemGap = Util.dipToPixel(getContext(), 26);
    public RecommendItemClickListener itemClickListener;

    public PlayerRecommendLayout(Context context) {
        this(context, null);
    }

    public PlayerRecommendLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerRecommendLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Builds the title row. The field initializers have already run at this point.
        initViews(context);
    }

    /**
     * Creates an empty horizontal row with a 16 dp bottom gap and appends it to this layout at
     * once, so rows appear in the order they are created.
     */
    private LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(getContext());
        LayoutParams linearLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLP.bottomMargin = Util.dipToPixel(getContext(), 16);
        layout.setLayoutParams(linearLP);
        layout.setOrientation(HORIZONTAL);
        addView(layout);
        return layout;
    }

    private void populateBooks(TTSPlayPage.RecommendBean books) {
        // Null or empty data keeps the current title and rows unchanged.
        if (books == null || books.books == null || books.books.isEmpty()) return;
        titleView.setText(books.title);
        // Removing from the last index down to 1 keeps the title row from initViews at index 0 and
        // avoids shifting the indices still to be removed.
        int childCount = getChildCount(); //求出子view的个数
        if (childCount > 1) {
            for (int i = childCount - 1; i > 0; i--) {
                removeViewAt(i);
            }
        }

        LinearLayout layout = null;
        int size = books.books.size();
        for (int i = 0; i < size; i++) {
            // Every third item starts a new row; with 7 books, items 0, 3 and 6 open rows, and the
            // last row holds one item.
            int indexRow = i % 3;
            if (indexRow == 0) layout = createRow();
            View view = createBookItem(i, books.books.get(i), itemWidth);
            // The first two items of a row get a 26 dp right margin, which matches the two itemGap
            // gaps that onMeasure subtracts.
            if (indexRow == 0 || indexRow == 1) {
                MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
                layoutParams.rightMargin = Util.dipToPixel(26);
            }
            layout.addView(view);
        }
    }

    private void initViews(Context context) {
        int personPadding = Util.dipToPixel(context, 8);
        int textStyleColor = getResources().getColor(R.color.item_h1_text_color);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT));
        setPadding(sidePadding, 0, sidePadding, personPadding);
        setOrientation(VERTICAL);

        //存储一个标题
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(HORIZONTAL);
        LayoutParams titleLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = sidePadding;
        addView(titleLayout, titleLp);

        titleView = new TextView(context);
        LayoutParams titleViewLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        titleViewLp.weight = 1;
        titleViewLp.gravity = Gravity.CENTER_VERTICAL;
        titleView.setGravity(Gravity.START);
        titleView.setLayoutParams(titleViewLp);
        titleView.setTextSize(16);
        titleView.setIncludeFontPadding(false);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(textStyleColor);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleLayout.addView(titleView);
    }

    /**
     * books must be non-null, because its list is read before any check; an empty list leaves the
     * current data and rows as they are.
     */
    public void setRecommendBean(TTSPlayPage.RecommendBean books) {
        List<TTSPlayPage.RecommendItemBean> items = books.books;
        if (items == null || items.isEmpty()) return;
        this.recommendBean = books;
        // Setting itemWidth to zero makes the next onMeasure see a changed width and rebuild the
        // rows.
        itemWidth = 0;
        requestLayout();
    }

    public View createBookItem(int position, TTSPlayPage.RecommendItemBean itemBean, int width) {

        TTSHorizontalBookLayout layout = new TTSHorizontalBookLayout(getContext());
        LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp);
        layout.titleView.setText(itemBean.name);
        layout.coverView.setCover(24, itemBean.cover);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getItemClickListener(PlayerRecommendLayout.this) != null) {
                    // position is zero-based here, so the listener receives 1 for the first book.
                    getItemClickListener(PlayerRecommendLayout.this).onItemClick(position + 1, itemBean);
                }
            }
        });
        return layout;
    }

    public void setItemClickListener(RecommendItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A width of zero, as in an unspecified measure, leaves the rows untouched.
        if (width != 0) {
            // Three items share the width left after both side paddings and two gaps. For example,
            // 1080 px at density 3 gives (1080 - 2*78 - 2*48) / 3 = 276 px. Rows are rebuilt only
            // when this value differs from the stored one.
            if (itemWidth != (width - itemGap * 2 - sidePadding * 2) / 3) {
                itemWidth = (width - itemGap * 2 - sidePadding * 2) / 3;
                populateBooks(recommendBean);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static RecommendItemClickListener getItemClickListener(PlayerRecommendLayout layout) {
        return layout.itemClickListener;
    }

    public interface RecommendItemClickListener {
        void onItemClick(int position, TTSPlayPage.RecommendItemBean itemBean);
    }
}
