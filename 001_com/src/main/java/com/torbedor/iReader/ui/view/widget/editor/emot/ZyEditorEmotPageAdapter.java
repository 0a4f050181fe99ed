package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.vellelor.iReaderFree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoticon pages: every pack is cut into pages of as many rows and columns as the panel holds
 * (ZyEditorUiUtil), pack after pack. A tap on an emoticon goes to the enclosing ZyEditorView.
 * Packs that still have to be bought show a line saying so above their emoticons.
 */
public class ZyEditorEmotPageAdapter extends PagerAdapter {

    public static final String BUY_PROMPT = "付费表情，购买后即可使用";

    public Context context;
    public List<EmotPackInfo> packs;
    public boolean fullScreenLandscape;
    public boolean multiWindow;

    /** For each page: its pack and the index of its first emoticon in the pack. */
    public ArrayList<Integer> pagePacks = new ArrayList<Integer>();
    public ArrayList<Integer> pageStarts = new ArrayList<Integer>();
    /** Number of pages of each pack. */
    public int[] packPages = new int[0];

    /**
     * @param fullScreenLandscape the editor fills a landscape screen: the panel then has the fixed
     *                            height of the multi-window panel
     * @param multiWindow         the editor sits in half a landscape screen
     */
    public ZyEditorEmotPageAdapter(Context context, List<EmotPackInfo> packs, boolean fullScreenLandscape,
                                   boolean multiWindow) {
        this.context = context;
        this.packs = packs;
        this.fullScreenLandscape = fullScreenLandscape;
        this.multiWindow = multiWindow;
        buildPages();
    }

    private int getColCount(EmotPackInfo pack) {
        return Math.max(1, ZyEditorUiUtil.getColCount(pack, multiWindow));
    }

    private int getRowCount(EmotPackInfo pack) {
        return Math.max(1, ZyEditorUiUtil.getRowCount(pack, multiWindow || fullScreenLandscape));
    }

    private void buildPages() {
        pagePacks.clear();
        pageStarts.clear();
        int packCount = packs == null ? 0 : packs.size();
        packPages = new int[packCount];
        for (int i = 0; i < packCount; i++) {
            EmotPackInfo pack = packs.get(i);
            int stickers = pack.sticker_info == null ? 0 : pack.sticker_info.size();
            int perPage = getColCount(pack) * getRowCount(pack);
            int pages = Math.max(1, (stickers + perPage - 1) / perPage);
            packPages[i] = pages;
            for (int p = 0; p < pages; p++) {
                pagePacks.add(i);
                pageStarts.add(p * perPage);
            }
        }
    }

    /**
     * Number of pages of each pack, in pack order (the indicator shows one pack's pages at a time).
     */
    public int[] getDisplaySubs() {
        return packPages;
    }

    /**
     * The first page of the pack at packIndex.
     */
    public int getItemIndexOfSub(int packIndex) {
        int index = 0;
        for (int i = 0; i < packIndex && i < packPages.length; i++) {
            index += packPages[i];
        }
        return index;
    }

    /**
     * The pack the page belongs to.
     */
    public int getPackIndex(int page) {
        if (page < 0 || page >= pagePacks.size()) {
            return 0;
        }
        return pagePacks.get(page);
    }

    /**
     * What the user owns changed: pages are laid out again (a bought pack loses its prompt line).
     */
    public void updateItemAsset() {
        buildPages();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pagePacks.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        EmotPackInfo pack = packs.get(pagePacks.get(position));
        View page = buildPage(container, pack, pageStarts.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private View buildPage(final ViewGroup container, final EmotPackInfo pack, int start) {
        boolean chars = pack.type == 0;
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        int margin = chars ? ZyEditorUiUtil.MARGIN_HOR_EMOT_CHAR : ZyEditorUiUtil.MARGIN_HOR_EMOT_IMG;
        page.setPadding(margin, 0, margin, ZyEditorUiUtil.getMarginEmotBottom());

        if (ZyEditorHelper.isNeedBuy(pack)) {
            TextView prompt = new TextView(context);
            prompt.setText(BUY_PROMPT);
            prompt.setGravity(Gravity.CENTER);
            prompt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ZyEditorUiUtil.SIZE_BUY_PROMPT);
            prompt.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            int promptMargin = ZyEditorUiUtil.getMarginBuyPrompt();
            prompt.setPadding(0, promptMargin, 0, promptMargin);
            page.addView(prompt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            page.setPadding(margin, ZyEditorUiUtil.getMarginEmotTop(), margin, ZyEditorUiUtil.getMarginEmotBottom());
        }

        int cols = getColCount(pack);
        int rows = getRowCount(pack);
        int emotHeight = ZyEditorUiUtil.getEmotHeight(pack);
        int rowPadding = chars ? ZyEditorUiUtil.PADDING_ROW_EMOT_CHAR
                : (int) (emotHeight * ZyEditorUiUtil.getRateRowEmotImg());
        List<EmotInfo> stickers = pack.sticker_info;
        int count = stickers == null ? 0 : stickers.size();
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, emotHeight);
            if (r > 0) {
                rowParams.topMargin = rowPadding;
            }
            for (int c = 0; c < cols; c++) {
                int index = start + r * cols + c;
                View cell = index < count ? buildCell(container, pack, stickers.get(index)) : new View(context);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (chars && c > 0) {
                    cellParams.leftMargin = ZyEditorUiUtil.PADDING_COL_EMOT_CHAR;
                }
                row.addView(cell, cellParams);
            }
            page.addView(row, rowParams);
        }
        return page;
    }

    private View buildCell(final ViewGroup container, final EmotPackInfo pack, final EmotInfo emot) {
        View cell;
        if (pack.type == 0) {
            TextView text = new TextView(context);
            text.setText(emot.sticker_str);
            text.setGravity(Gravity.CENTER);
            text.setSingleLine(true);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ZyEditorUiUtil.SIZE_EMOT_CHAR);
            text.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            cell = text;
        } else {
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(BitmapFactory.decodeFile(ZyEditorHelper.getEmotIconPath(emot.id)));
            box.addView(image, new LinearLayout.LayoutParams(
                    Util.dipToPixel2(APP.getAppContext(), pack.edit_width / 3),
                    Util.dipToPixel2(APP.getAppContext(), pack.edit_height / 3)));
            TextView name = new TextView(context);
            name.setText(emot.name);
            name.setSingleLine(true);
            name.setGravity(Gravity.CENTER);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ZyEditorUiUtil.SIZE_EMOT_NAME);
            name.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_emot_name_padding);
            box.addView(name, nameParams);
            cell = box;
        }
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ViewParent parent = container; parent != null; parent = parent.getParent()) {
                    if (parent instanceof ZyEditorView) {
                        ((ZyEditorView) parent).clickEmot(pack, emot);
                        return;
                    }
                }
            }
        });
        return cell;
    }
}
