/*
 * Builds the header of the text-to-speech player entirely in code: a book cover in a shadowed
 * container, a bold two-line chapter title, a row of option pills for voice, human narration and
 * reading the original text, and a card with the book name and a shelf button. The constructor
 * calls initViews once, which creates every child and stores it in a public field. bindPlayPage
 * later fills those fields from a TTSPlayPage.VoicePlay and resizes the cover. The setters only
 * touch views that initViews already built, and setClickListener gives one listener to all
 * clickable parts.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tts.bean.TTSPlayPage;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BookCoverView;

import drawable.CoverBackgroundDrawable;

public class PlayerHeaderLayout extends LinearLayout {
    /**
     * Cover size in pixels for 122 x 160.5 dp, worked out once from the application context when
     * the class loads; bindPlayPage uses the pair only as the minimum width and as the
     * height-to-width ratio.
     */
    public static final int coverWidth = Util.dipToPixel(PluginRely.getAppContext(), 122f);
    public static final int coverHeight = Util.dipToPixel(PluginRely.getAppContext(), 160.5f);
    public LineTextView titleView;
    public BookCoverView coverView;
    public LinearLayout originalTextLayout;
    public LinearLayout voiceLayout;
    public LinearLayout manReadLayout;
    public RelativeLayout shelfButton;
    public TextView inShelfText;
    public TextView addToShelfText;
    public ImageView voiceIcon;
    public TextView voiceNameView;
    public CoverBackgroundDrawable bookCoverBackground;
    /**
     * Field initializers run after the LinearLayout constructor returns but before initViews, so
     * getContext() is already set and both paddings are ready when the children are built.
     */
    public final int smallPadding = Util.dipToPixel(getContext(), 8);
    public final int largePadding = Util.dipToPixel(getContext(), 16);
    public LinearLayout cardLayout;
    public TextView bookNameView;
    public RelativeLayout coverContainer;

    public PlayerHeaderLayout(Context context) {
        this(context, null);
    }


    public PlayerHeaderLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerHeaderLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Builds a card 60 dp high, 18 dp below the option row, with 8 dp side margins (16 - 8). The
     * book name takes all width left by its weight of 1 and is cut with an ellipsis, and the fixed
     * 70 x 24 dp shelf button sits at the right. The button stacks two labels, inShelfText aligned
     * right and addToShelfText centered, and setInShelf shows exactly one of them.
     */
    private LinearLayout createBookCard(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(60));
        lp.topMargin = Util.dipToPixel2(18);
        lp.leftMargin = largePadding - smallPadding;
        lp.rightMargin = largePadding - smallPadding;
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackgroundResource(R.drawable.bg_card_shadow);
        bookNameView = new TextView(context);
        bookNameView.setTextColor(getResources().getColor(R.color.read_bookmark_bg));
        bookNameView.setTextSize(14);
        bookNameView.setSingleLine();
        bookNameView.setEllipsize(TextUtils.TruncateAt.END);
        bookNameView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams lpName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpName.weight = 1;
        lpName.leftMargin = Util.dipToPixel2(15);
        bookNameView.setLayoutParams(lpName);
        linearLayout.addView(bookNameView);

        shelfButton = new RelativeLayout(context);
        int addBtnWidth = Util.dipToPixel(context, 70);
        LayoutParams btnLp = new LayoutParams(addBtnWidth, Util.dipToPixel(context, 24));
        btnLp.rightMargin = Util.dipToPixel2(15);


        inShelfText = new TextView(context);
        inShelfText.setTextColor(getResources().getColor(R.color.read_bookmark_bg));
        inShelfText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        inShelfText.setMaxLines(1);
        RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        rlLp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        shelfButton.addView(inShelfText, rlLp);


        addToShelfText = new TextView(context);
        addToShelfText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        addToShelfText.setMaxLines(1);
        addToShelfText.setTextColor(getResources().getColor(R.color.theme_color_font));
        RelativeLayout.LayoutParams addToShelfLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        addToShelfLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addToShelfText.setLayoutParams(addToShelfLp);
        shelfButton.addView(addToShelfText);

        linearLayout.addView(shelfButton, btnLp);
        return linearLayout;
    }

    /**
     * Builds one rounded pill 100 dp wide with a 12 dp icon and a 12 dp label. Margins depend on
     * the label: "阅读原文" gets 10 dp on the left, "真人讲书" gets none, and any other label, including
     * the voice item's null one, gets 10 dp on the right. For the voice item (isPlayVoice) the
     * icon follows the text with a left gap and is kept in voiceIcon; otherwise it comes before
     * the text with a right gap. A passed textView is reused so the caller keeps a handle to it;
     * null creates a new one.
     */
    private LinearLayout createOptionItem(int textColor, String name, int iconRes,
                                          TextView textView, boolean isPlayVoice) {
        // This local has the same name as the field; only the caller assigns the field.
        LinearLayout manReadLayout = new LinearLayout(getContext());
        manReadLayout.setGravity(Gravity.CENTER);
        manReadLayout.setPadding(0, Util.dipToPixel2(8), 0, Util.dipToPixel2(8));

        LinearLayout.LayoutParams lp = new LayoutParams(Util.dipToPixel2(100), LayoutParams.MATCH_PARENT);
        if ("阅读原文".equals(name)) {
            lp.leftMargin = Util.dipToPixel2(10);
        } else if (!"真人讲书".equals(name)) {
            lp.rightMargin = Util.dipToPixel2(10);
        }
        manReadLayout.setLayoutParams(lp);
        manReadLayout.setBackground(Util.getShapeRoundBg(Util.dipToPixel2(1), getResources().getColor(R.color
                .color_FFE0E0E0), Util.dipToPixel2(15), 0));

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(iconRes);
        LayoutParams iconLp = new LayoutParams(Util.dipToPixel2(12), Util.dipToPixel2(12));

        if (isPlayVoice) {
            iconLp.leftMargin = Util.dipToPixel2(4);
        } else {
            iconLp.rightMargin = Util.dipToPixel2(4);
        }
        imageView.setLayoutParams(iconLp);
        if (!isPlayVoice)
            manReadLayout.addView(imageView, iconLp);


        if (isPlayVoice) this.voiceIcon = imageView;

        if (textView == null) textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setTextColor(textColor);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(name);
        textView.setIncludeFontPadding(false);
        manReadLayout.addView(textView);

        if (isPlayVoice)
            manReadLayout.addView(imageView, iconLp);


        return manReadLayout;
    }

    /**
     * Adds four children from top to bottom: a frame holding the cover, the chapter title, the
     * option row and the book card.
     */
    private void initViews(Context context) {
        int bottomPadding = Util.dipToPixel(context, 4);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int viewTopPadding = 0;
        setPadding(0, viewTopPadding, 0, Util.dipToPixel(context, 20));


        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(container);

        int paddingLeft = Util.dipToPixel(context, 12);
        int translate = Util.dipToPixel(context, 6);
        coverContainer = new RelativeLayout(context);
        coverContainer.setId(R.id.id_book_view_container);
        coverContainer.setClipChildren(false);
        // The translation moves only where the container is drawn, not its measured size, so the
        // frame still centers it by its laid-out bounds.
        coverContainer.setTranslationX(-translate);
        coverContainer.setPadding(paddingLeft, 0, translate, bottomPadding);
        FrameLayout.LayoutParams crlLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        crlLp.gravity = Gravity.CENTER_HORIZONTAL;
        coverContainer.setLayoutParams(crlLp);
        bookCoverBackground = new CoverBackgroundDrawable(coverContainer, 0);
        coverContainer.setBackgroundDrawable(bookCoverBackground);

        container.addView(coverContainer);

        //封面
        coverView = new BookCoverView(context);
        coverView.setId(R.id.id_iv_cover);
        coverView.setShowStereoBg(true);
        coverView.setCoverWidth(coverWidth, true);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Subtracting the cover's top shadow height keeps the visible cover 20 dp below the
        // container top; the title below does the same with the bottom shadow to get a 12 dp gap.
        lp.topMargin = Util.dipToPixel(getContext(), 20) - coverView.getShadowHeightTop();
        coverView.setLayoutParams(lp);
        coverContainer.addView(coverView);

        //标题
        titleView = new LineTextView(context);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(16);
        titleView.setGravity(Gravity.CENTER);
        titleView.setLineSpacing(Util.dipToPixel(context, 6), 1f);
        titleView.setIncludeFontPadding(false);
        titleView.setTextColor(getResources().getColor(R.color.item_h1_text_color));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams llLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llLp.topMargin = Util.dipToPixel(getContext(), 12) - coverView.getShadowHeightBottom();
        llLp.leftMargin = largePadding;
        llLp.rightMargin = largePadding;
        titleView.setLayoutParams(llLp);
        addView(titleView);

        int textColor = getResources().getColor(R.color.read_bookmark_bg);
        LinearLayout llContainer = new LinearLayout(context);
        llContainer.setClipChildren(false);
        llContainer.setGravity(Gravity.CENTER);
        llContainer.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams llContainerLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dipToPixel(context, 30));
        llContainer.setLayoutParams(llContainerLp);
        //增加音色
        voiceNameView = new TextView(getContext());
        // The voice item starts with a null label; its text arrives later through updateVoiceName
        // into voiceNameView.
        voiceLayout = createOptionItem(textColor, null, R.drawable.ic_tts_right_arrow, voiceNameView, true);
        voiceLayout.setId(R.id.id_tts_voice);
        llContainer.addView(voiceLayout);
        //真人讲书
        manReadLayout = createOptionItem(textColor, "真人讲书", R.drawable.ic_tts_speaker, null, false);
        // Hidden until bindPlayPage or setManReadVisible shows it; GONE also frees its space, so
        // the other pills stay centered in the row.
        manReadLayout.setVisibility(GONE);
        llContainer.addView(manReadLayout);

        //阅读原文
        originalTextLayout = createOptionItem(textColor, "阅读原文", R.drawable.ic_tts_readpage, null, false);
        llContainer.addView(originalTextLayout);
        LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpll.topMargin = Util.dipToPixel(context, 24);
        addView(llContainer, lpll);

        cardLayout = createBookCard(context);
        addView(cardLayout);
    }

    /**
     * 更新音色信息
     *
     * @param voiceName
     */
    private void updateVoiceName(String voiceName, boolean isForbidTTS) {
        // An empty or null name returns before anything changes, so that call also skips the
        // forbidden styling.
        if (TextUtils.isEmpty(voiceName)) return;
        voiceNameView.setText(voiceName);
        // When TTS is forbidden the pill loses its border and gets a faint translucent fill, and
        // the text and the arrow icon are greyed out. A later call with false leaves this styling
        // in place.
        if (isForbidTTS) {
            voiceLayout.setBackground(Util.getShapeRoundBg(0,
                    0, Util.dipToPixel2(15),
                    Color.parseColor("#0D000000")));
            voiceNameView.setTextColor(getResources().getColor(R.color.color_1A222222));
            voiceIcon.setColorFilter(getResources().getColor(R.color.color_ccf5f5f5));
        }
    }

    public void bindPlayPage(TTSPlayPage.VoicePlay play) {
        // A null page changes nothing.
        if (play == null) return;

        titleView.setText(play.chapterName);
        bookNameView.setText(play.bookName);
        updateVoiceName(play.voiceName, play.isForbidTTS);
        //是否显示真人
        setManReadVisible(play.isShowManRead);
        // The cover is at least coverWidth wide and grows to a third of the display width when
        // that is larger, keeping the 122 : 160.5 ratio. For example, a 1440 px display gives a
        // width of 480 px when coverWidth is smaller, and a height of about 480 * 1.316 = 631 px.
        final int coverWidthRefer = Math.max(PluginRely.getDisplayWidth() / 3, coverWidth);
        final int coverHeightRefer = (int) (coverWidthRefer * (coverHeight * 1.0f / coverWidth));
        // The existing params object is changed in place, so the new size applies the next time
        // the cover is laid out.
        coverView.getLayoutParams().height = coverHeightRefer;
        coverView.getLayoutParams().width = coverWidthRefer;
        setInShelf(play.isInBookShelf);
    }


    public void setChapterTitle(String chapterTitle) {
        titleView.setText(chapterTitle);
    }

    public void setManReadVisible(boolean visible) {
        if (manReadLayout != null) manReadLayout.setVisibility(visible ? VISIBLE : GONE);
    }


    public void setVoiceName(String name, boolean isForbidTTS) {
        updateVoiceName(name, isForbidTTS);
    }

    /**
     * All six views share one listener, so the caller tells them apart by the clicked view. The
     * views exist because the constructor always runs initViews.
     */
    public void setClickListener(OnClickListener listener) {
        bookNameView.setOnClickListener(listener);
        shelfButton.setOnClickListener(listener);
        cardLayout.setOnClickListener(listener);
        originalTextLayout.setOnClickListener(listener);
        voiceLayout.setOnClickListener(listener);
        manReadLayout.setOnClickListener(listener);
    }

    /**
     * In the shelf: no background and only the right-aligned label. Not in the shelf: a rounded
     * outline in the theme color around the centered label.
     */
    public void setInShelf(boolean inShelf) {
        if (inShelf) {
            shelfButton.setBackgroundDrawable(null);
            inShelfText.setVisibility(VISIBLE);
            addToShelfText.setVisibility(GONE);
            inShelfText.setText("已加入书架");
        } else {
            int radius = Util.dipToPixel(getContext(), 20);
            // The stroke is 0.67 dp in pixels with 0.5 added before the int cast, and the corner
            // radius is 20 dp.
            shelfButton.setBackgroundDrawable(Util.getShapeRoundBg((int) (0.5f + Util.dipToPixel(getContext(), 0.67f)), getResources().getColor(R
                    .color
                    .theme_color_font), radius, 0));
            addToShelfText.setVisibility(VISIBLE);
            addToShelfText.setText("加入书架");
            inShelfText.setVisibility(GONE);
        }
    }
}
