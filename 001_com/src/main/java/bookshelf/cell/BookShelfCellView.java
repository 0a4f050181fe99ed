/*
 * Builds one bookshelf grid cell: a cover view on top and, stacked below it in a vertical column,
 * a title line and an optional progress line. The cell's height is derived from the cover's size
 * plus a bottom area that is taller when the manager says progress should be shown. setItem pushes
 * a shelf item into the cover, the select state, the title and the progress text in that order.
 * Later changes to progress visibility or top padding recompute the stored height so the list row
 * keeps matching the content.
 */
package bookshelf.cell;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.widget.BookShelfCoverView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.view.widget.TextViewTwoLinesTruncateMiddle;

import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookShelfManager;

/*------------------------------------------------------------
 The Class BookShelfCellView
- ---------------------------------------------------------*/
public class BookShelfCellView extends FrameLayout {
    public BookShelfCoverView cover;
    public TextView title;
    public TextView subtitle;
    /**
     * Last value produced by computeHeight; it excludes top padding, which callers add separately.
     */
    public int    height;
    /**
     * When true, refreshSelectStatus leaves the cover's select state untouched.
     */
    public boolean selected        = false;
    public int     horizontalMargin;
    public BookShelfItem item;

    /**
     * horizontalMargin is assigned before initViews because initViews reads it for every margin
     * and for the cell width.
     */
    public BookShelfCellView(@NonNull Context context, int coverWidth, int horizentalMargin) {
        super(context);
        this.horizontalMargin = horizentalMargin;
        initViews(coverWidth);
    }
    /**
     * Height is shadow above the cover, plus cover height, plus a text area of 75dp when progress
     * is shown or 60dp otherwise. The result is also cached in the height field.
     */
    private int computeHeight() {
        height = cover.getShadowHeightTop2() + cover.getCoverHeight() + PluginRely.getDimen(BookShelfManager.getInstance().shouldShowProgress() ? R.dimen.dp_75 : R.dimen.dp_60);
        return height;
    }
    /**
     * Wraps the text so that every occurrence of the current search keyword is drawn in the accent
     * colour; a null input becomes an empty string.
     */
    private SpannableString highlightKeyword(String s) {
        if (s == null) {
            s = "";
        }
        SpannableString spannablestring = new SpannableString(s);
        String keyword=BookShelfManager.getInstance().getSearchKeyword();
        if (!TextUtils.isEmpty(keyword)) {
            int accentColor = APP.getResources().getColor(R.color.common_accent);
            int j = 0;
            do {
                // Each search starts just past the previous match, so matches never overlap:
                // keyword "ab" in "abab" marks [0,2) and [2,4).
                int k = s.indexOf(keyword, j);
                // Reset to -1 so the loop ends as soon as indexOf finds nothing more.
                j = -1;
                if (k > -1) {
                    j = k + keyword.length();
                    // each occurrence needs its own span, a reused span would only mark the last one
                    spannablestring.setSpan(new ForegroundColorSpan(accentColor), k, j, 33);
                }
            } while (j >= 0);
        }
        return spannablestring;
    }
    private void initViews(int coverWidth) {
        cover = new BookShelfCoverView(getContext());
        cover.setId(R.id.id_bookshelf_all_bookcover);
        cover.setCoverWidth(coverWidth);

        LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.leftMargin=horizontalMargin;
        cover.setLayoutParams(params);
        addView(cover);

        LinearLayout layout=new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lparams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lparams.gravity= Gravity.LEFT;
        // The cover's horizontal shadow is added to the margin so the text lines up with the
        // visible cover face rather than the shadow edge.
        lparams.rightMargin=lparams.leftMargin=horizontalMargin + cover.getShadowHor();
        // Pushes the text column down to 8dp below the bottom of the cover, shadow included.
        lparams.topMargin=PluginRely.getDimen(R.dimen.dp_8) + cover.getCoverHeight() + cover.getShadowHeightTop2();
        addView(layout, lparams);

        // 书名
        title = new TextViewTwoLinesTruncateMiddle(getContext());
        title.setLineSpacing(CONSTANT.DP_LINE_SPACE_12, 1);
        title.setIncludeFontPadding(false);
        title.setTextColor(APP.getResources().getColor(R.color.common_text_secondary));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_12));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(title,lp);

        // 进度
        subtitle = new TextView(getContext());
        subtitle.setIncludeFontPadding(false);
        subtitle.setTextColor(APP.getResources().getColor(R.color.common_text_hint));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,PluginRely.getDimen(R.dimen.sp_10));
        // The initial visibility matches the bottom area chosen by computeHeight, so height and
        // content agree from the start.
        subtitle.setVisibility(BookShelfManager.getInstance().shouldShowProgress() ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.topMargin=PluginRely.getDimen(R.dimen.dp_4);
        layout.addView(subtitle,plp);

        // Total width is the cover, its shadow on both sides, and the margin on both sides: cover
        // 100, shadow 5, margin 10 gives 100+10+20 = 130.
        int width=coverWidth+cover.getShadowHor()*2+horizontalMargin*2;
        // AbsListView layout params are used because the cell is sized as a row of a list or grid.
        AbsListView.LayoutParams lpt = new AbsListView.LayoutParams(width, computeHeight());
        setLayoutParams(lpt);
    }
    private void updateSubtitle() {
        boolean upd=BookShelfManager.getInstance().shouldShowProgress();
        // Only when the current visibility disagrees with the setting is the height recomputed,
        // with the top padding added back in.
        if((subtitle.getVisibility()==VISIBLE)!=upd){
            ViewGroup.LayoutParams lp=getLayoutParams();
            lp.height=computeHeight()+getPaddingTop();
            setLayoutParams(lp);
            subtitle.setVisibility(upd?VISIBLE:GONE);
        }
        if(upd){
            subtitle.setVisibility(VISIBLE);
            // Special items get empty progress text instead of a computed progress string.
            if(item!=null&&!item.isSpecial()){
                subtitle.setText(BookSHUtil.getProgressText(item));
            }else {
                subtitle.setText("");
            }
        }else {
            subtitle.setVisibility(GONE);
        }
    }
    public void setItem(BookShelfItem item) {
        this.item = item;
        // A null item is ignored, and the cell keeps showing whatever it showed before.
        if(item!=null){
            cover.setBookItem(item);
            refreshSelectStatus();
            updateTitle();
            updateSubtitle();
        }
    }

    @VersionCode(10700)
    public void setSelectMode(boolean isSlectMode) {
        this.selected = isSlectMode;
    }
    @VersionCode(10800)
    public int getHorizontalMargin() {
        return horizontalMargin;
    }
    /**
     * The early return avoids a redundant relayout. The height is adjusted in place on the layout
     * params that initViews installed.
     */
    public void setTopPadding(int padding) {
        if (getPaddingTop() == padding) {
            return;
        }
        setPadding(0, padding, 0, 0);
        getLayoutParams().height = computeHeight() + padding;
    }
    public void updateTitle() {
        if (item == null) {
            return;
        }
        // Special items show their encoding field as the title. Normal items are
        // keyword-highlighted only while search is shown.
        if (item.isSpecial()) {
            title.setText(item.encoding);
        } else if (BookShelfManager.getInstance().isSearchShown()) {
            title.setText(highlightKeyword(item.bookName));
        } else {
            title.setText(item.bookName);
        }
    }

    public void refreshSelectStatus() {
        // In edit mode the cover shows its select state and passes along the item's update flag;
        // otherwise both flags are cleared.
        if (item != null && !selected) {
            if (BookShelfManager.getInstance().isEditMode()) {
                cover.updateSelectStatus(true, item.isUpdated);
            } else {
                cover.updateSelectStatus(false, false);
            }
        }
    }
}
