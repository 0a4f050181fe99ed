/*
 * Rich-text editor view that keeps bold and red styling, emoticons, and inline book cards and
 * pictures as spans inside its editable text, with an optional coloured prefix that the user
 * cannot delete or move the caret into. Every edit passes through internalTextWatcher, which first
 * lets the view repair the text (dropping deleted pictures, applying the pending style held in
 * styleFlags, removing cut-off emoticons, keeping cards on their own lines) and then forwards the
 * call to the optional external IZyTextWatcher. Cards and pictures are one placeholder character
 * covered by a ZyReplacementSpan, and they all share one lazily built callback that turns span
 * clicks, closes and image loads into edits, caret moves and listener calls. Length limits,
 * clipboard handling and draft save or restore count or convert these spans instead of raw
 * characters. setText puts the current prefix back on every call, so the prefix survives any
 * reload of the text.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEmotCharSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEmotImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyBookSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyReplacementSpan;
import com.torbedor.iReader.ui.view.widget.editor.parser.ZyEditorParser;

import app.util.StringUtil;

/**
 * The public static accessors further down let the anonymous listeners and the watcher reach
 * private state and methods through an explicit instance.
 */
@SuppressLint("AppCompatCustomView")
public class ZyEditText extends EditText {
    /**
     * Counts are only turned into a "full" flag for uiUpdateListener by updateInsertBookState and
     * updateInsertImgState; at 10 or more spans the flag is true.
     */
    public static final int MAX_INSERT_BOOK = 10;
    public static final int MAX_INSERT_IMG = 10;
    /**
     * Distinct bits, so styleFlags can hold bold and red at the same time; they also double as the
     * type argument of removeStyleSpans and dispatchStyleSpan.
     */
    public static final int TYPE_BOLD = 1;
    public static final int TYPE_COLOR = 2;
    public static final String PLACEHOLDER = "a";
    public static final String NEWLINE = "\n";
    /**
     * A press on a span that asked to intercept the touch counts as a tap only if the finger is
     * lifted within this many milliseconds of ACTION_DOWN.
     */
    public static final long CLICK_TIMEOUT_MS = 400L;
    public static final int DIP_TWO_PX = Util.dipToPixel2(2);
    /**
     * Compared squared against the squared travel distance in onTouchEvent, so no square root is
     * needed.
     */
    public static final int TOUCH_SLOP = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();
    public ISpanResourceReadyListener spanResourceReadyListener;
    public IZyTextWatcher zyTextWatcher;
    public IZyUIUpdateListener uiUpdateListener;
    public IZyOnLongClickListener longClickListener;
    /**
     * Style the next typed text should get: applyStyleSpans reads it on each insertion, and
     * onSelectionChanged recomputes it from the selection, but only while uiUpdateListener is set.
     */
    public int styleFlags;
    /**
     * Built once by getCallback and handed to every card and picture span, so all spans report
     * back through the same object.
     */
    public ZyReplacementSpan.Callback spanCallback;
    /**
     * Draft key: set by setTextFromCache, cleared by deleteCache; saveCache and deleteCache do
     * nothing while it is empty.
     */
    public String cacheKey;
    /**
     * When true, the Enter editor action is consumed, a single typed newline is removed again and
     * newlines are stripped from pasted text.
     */
    public boolean enterDisabled;
    /**
     * Time of the last ACTION_DOWN, used to measure whether the release came within
     * CLICK_TIMEOUT_MS.
     */
    public long touchDownTime;
    /**
     * Text kept at the start of the content; setText inserts it, dispatchKeyEvent blocks deleting
     * into it and onSelectionChanged pushes the selection past it.
     */
    public String fixPrefix;
    /**
     * Extra data stored with a draft by saveCache and read back by setTextFromCache.
     */
    public String mDraftExt;
    /**
     * Colour span placed over the prefix; isSelectionRed and removeStyleSpans compare against this
     * instance to leave the prefix colour out of red styling.
     */
    public ForegroundColorSpan fixPrefixSpan;
    /**
     * Finger position at ACTION_DOWN in view coordinates; touchMoved turns true once the finger
     * leaves TOUCH_SLOP around it.
     */
    public int[] touchDownPos = new int[2];
    public boolean touchMoved = false;
    /**
     * Set at ACTION_DOWN from the span under the finger; when true, a quick release forwards the
     * tap to the span under the release point.
     */
    public boolean touchIntercepted = false;
    /**
     * Added in init; in each callback the view's own handling runs first, and only then is the
     * external zyTextWatcher called.
     */
    public TextWatcher internalTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Arguments go in the order TextWatcher gives them (count = characters about to be
            // replaced, after = new length), which deleteRemovedImgSpans receives as before and
            // count.
            notifyBeforeTextChanged(ZyEditText.this, s, start, count, after);
            if (zyTextWatcher != null) {
                zyTextWatcher.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // handleTextChanged may itself insert or delete text here, which re-enters this
            // watcher before the external watcher is called for the outer change.
            notifyTextChanged(ZyEditText.this, s, start, before, count);
            if (zyTextWatcher != null) {
                zyTextWatcher.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            notifyAfterTextChanged(ZyEditText.this, s);
            if (zyTextWatcher != null) {
                zyTextWatcher.afterTextChanged(s);
            }
        }
    };

    /**
     * Each constructor calls init, so the watcher and the editor-action and long-click listeners
     * are attached whichever way the view is created.
     */
    public ZyEditText(Context context) {
        super(context);
        init();
    }

    public ZyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument super constructor only exists from API 21, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * True when a card or picture span begins exactly at position. getSpans returns spans
     * overlapping position..end, so their starts are compared one by one; a position at or past
     * the end can have no span starting on content and returns false.
     */
    private boolean hasSpanStartingAt(int position) {
        int referenceLength = getEditableText().length();
        if (position >= referenceLength) {
            return false;
        }
        ZyReplacementSpan[] spans = getEditableText().getSpans(position, referenceLength, ZyReplacementSpan.class);
        if (spans == null) {
            return false;
        }
        int length = spans.length;
        for (int i = 0; i < length; i++) {
            if (getEditableText().getSpanStart(spans[i]) == position) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first bold StyleSpan found decides. For a caret the span must start strictly before
     * it and end at or after it, so with bold over 2..5 a caret at 2 is not bold and at 5 is; for
     * a range the span must cover it whole, so 3..5 is bold and 1..5 is not.
     */
    private boolean isSelectionBold() {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        if (selectionStart > selectionEnd) {
            return false;
        } else {
            StyleSpan[] spans = getEditableText().getSpans(selectionStart, selectionEnd, StyleSpan.class);
            if (spans != null && spans.length > 0) {
                for (StyleSpan span : spans) {
                    if (span.getStyle() == Typeface.BOLD) {
                        int spanStart = getEditableText().getSpanStart(span);
                        int spanEnd = getEditableText().getSpanEnd(span);
                        return selectionStart == selectionEnd ? spanStart < selectionStart && spanEnd >= selectionEnd : spanStart <= selectionStart && spanEnd >= selectionEnd;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Same rules as isSelectionBold, but only the first ForegroundColorSpan found is checked,
     * whatever its colour. The fixed prefix's colour span is not red styling and never counts.
     */
    private boolean isSelectionRed() {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        if (selectionStart > selectionEnd) {
            return false;
        } else {
            ForegroundColorSpan[] spans = getEditableText().getSpans(selectionStart, selectionEnd, ForegroundColorSpan.class);
            if (spans != null && spans.length > 0 && spans[0] != fixPrefixSpan) {
                int spanStart = getEditableText().getSpanStart(spans[0]);
                int spanEnd = getEditableText().getSpanEnd(spans[0]);
                return selectionStart == selectionEnd ? spanStart < selectionStart && spanEnd >= selectionEnd : spanStart <= selectionStart && spanEnd >= selectionEnd;
            } else {
                return false;
            }
        }
    }

    /**
     * Tells whether a span's remaining range is shorter than the full text it stands for, meaning
     * one character of it was deleted. An emoticon is compared with its source length: a
     * 7-character source left at 6 characters returns true. Other card or picture spans return
     * false when their range is exactly one placeholder character and true for lengths 0 and 2..6.
     * Any exception leaves the threshold at 0, so the result is false.
     */
    private boolean shouldDeleteSpan(ReplacementSpan span, int start, int end) {
        int spanSourceStringLength = 0;
        try {
            if (span != null) {
                if (span instanceof ZyEmotCharSpan) {
                    spanSourceStringLength = ((ZyEmotCharSpan) span).getSource().length();
                } else if (span instanceof ZyEmotImgSpan) {
                    spanSourceStringLength = ((ZyEmotImgSpan) span).getSource().length();
                } else if (span instanceof ZyReplacementSpan && end - start != 1) {
                    //自定义Span应该删除
                    spanSourceStringLength = 7;
                }
            }
        } catch (Exception e) {
            //一些未预料到的异常问题
        }
        return end - start < spanSourceStringLength;
    }

    /**
     * Marks selection on every card and picture span: spans ending exactly at position are set
     * selected, all others deselected, and the last match is returned. A position past the end
     * returns null before any flag is touched.
     */
    private ZyReplacementSpan selectSpanEndingAt(int position) {
        int referenceLength = getEditableText().length();
        if (position > referenceLength) {
            return null;
        }
        ZyReplacementSpan selectedSpan = null;
        //自定义Span全部为ZyReplacementSpan子类
        ZyReplacementSpan[] spans = getEditableText().getSpans(0, referenceLength, ZyReplacementSpan.class);
        if (spans == null) {
            return null;
        }
        int length = spans.length;
        for (int i = 0; i < length; i++) {
            if (getEditableText().getSpanEnd(spans[i]) == position) {
                selectedSpan = spans[i];
                //触发UI绑定更新
                selectedSpan.setSelected(true);
            } else {
                spans[i].setSelected(false);
            }
        }
        return selectedSpan;
    }

    /**
     * Reports whether the count of book spans has reached MAX_INSERT_BOOK; nothing is counted
     * while uiUpdateListener is null.
     */
    private void updateInsertBookState() {
        if (uiUpdateListener != null) {
            ZyBookSpan[] bookSpans = getEditableText().getSpans(0, getEditableText().length(), ZyBookSpan.class);
            int bookSpanCount = (bookSpans == null) ? 0 : bookSpans.length;
            boolean isFullBook = bookSpanCount >= MAX_INSERT_BOOK;
            uiUpdateListener.updateInsertBook(isFullBook);
        }
    }

    /**
     * Same as updateInsertBookState, counting picture spans against MAX_INSERT_IMG.
     */
    private void updateInsertImgState() {
        if (uiUpdateListener != null) {
            ZyImgSpan[] imgSpans = getEditableText().getSpans(0, getEditableText().length(), ZyImgSpan.class);
            int imgSpanCount = (imgSpans == null) ? 0 : imgSpans.length;
            boolean isFullImg = imgSpanCount >= MAX_INSERT_IMG;
            uiUpdateListener.updateInsertImg(isFullImg);
        }
    }

    /**
     * Lets each picture span free its resource; reached through release().
     */
    private void releaseImgSpans() {
        ZyImgSpan[] imgSpans = getEditableText().getSpans(0, getEditableText().length(), ZyImgSpan.class);
        if (imgSpans == null) {
            return;
        }
        for (ZyImgSpan span : imgSpans) {
            span.releaseResource();
        }
    }

    /**
     * Recomputes the bold and red bits of styleFlags from the current selection using
     * isSelectionBold and isSelectionRed, leaving other bits untouched.
     */
    private void updateStyleState() {
        if (isSelectionBold()) {
            styleFlags = styleFlags | TYPE_BOLD;
        } else {
            styleFlags = styleFlags & ~TYPE_BOLD;
        }
        if (isSelectionRed()) {
            styleFlags = styleFlags | TYPE_COLOR;
        } else {
            styleFlags = styleFlags & ~TYPE_COLOR;
        }
        updateCursor(true);
    }

    //清除文本样式
    private void clearStyle(int type) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        removeStyleSpans(type, start, end);
    }

    //参考Html的读取逻辑
    private void removeStyleSpans(int type, int start, int end) {
        // Every span of this type touching the range is removed, and its parts outside the range
        // come back as new spans. E.g. bold 2..10 cleared over 4..6 leaves bold 2..4 and 6..10.
        // Non-bold StyleSpans and the fixed prefix's colour span are kept, and an unknown type
        // does nothing.
        if (end < start) {
            return;
        }
        Class clazz = null;
        if (TYPE_BOLD == type) {
            clazz = StyleSpan.class;
        } else if (TYPE_COLOR == type) {
            clazz = ForegroundColorSpan.class;
        }
        if (clazz == null) {
            return;
        }
        Object[] spans = getEditableText().getSpans(start, end, clazz);
        if (spans == null || spans.length <= 0) {
            return;
        }
        for (Object span : spans) {
            if (TYPE_BOLD == type && ((StyleSpan) span).getStyle() != Typeface.BOLD) {
                continue;
            }
            if (span == fixPrefixSpan) {
                continue;
            }
            int s = getEditableText().getSpanStart(span);
            int e = getEditableText().getSpanEnd(span);
            getEditableText().removeSpan(span);
            // The part before the cleared range and the part after it each get a new span; a span
            // lying wholly inside the range is only removed.
            if (s < start) {
                dispatchStyleSpan(type, s, start);
            }
            if (e > end) {
                dispatchStyleSpan(type, end, e);
            }
        }
    }

    /**
     * Any type other than TYPE_BOLD gives a red colour span, so a trimmed colour span of another
     * colour comes back red. Exclusive-inclusive flags make text typed at the span's end join it,
     * while text typed at its start does not.
     */
    private void dispatchStyleSpan(int type, int startPos, int endPos) {
        CharacterStyle span;
        if (TYPE_BOLD == type) {
            span = new StyleSpan(Typeface.BOLD);
        } else {
            span = new ForegroundColorSpan(Color.RED);
        }
        getEditableText().setSpan(span, startPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    private void setClipText(CharSequence text) {
        Util.setClipTxt(text);
    }

    //在文本设置完成后，间接呼叫，为ZyReplacementSpan设置监听
    private void initSpanCallbacks() {
        // The caret goes to the end of the loaded text before the spans are wired up.
        setSelection(getEditableText().length());
        ZyReplacementSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), ZyReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            for (ZyReplacementSpan span : spans) {
                // Parsed spans are created without a callback; without this they could not report
                // selection, close clicks or image loads.
                span.setCallback(getCallback());
            }
        }
        updateInsertImgState();
        updateInsertBookState();

        //为表情设置监听
        ZyEmotImgSpan[] emotImgSpans = getEditableText().getSpans(0, getEditableText().length(), ZyEmotImgSpan.class);
        if (emotImgSpans != null && emotImgSpans.length > 0) {
            ZyEmotImgSpan.Callback callback = new ZyEmotImgSpan.Callback() {
                @Override
                public void invalidateDrawable(@NonNull Drawable who) {
                    // Emoticon drawables report changes through the shared callback, whose
                    // invalidate resets the shadow layer of this view.
                    getCallbackOf(ZyEditText.this).invalidate(null);
                }
            };
            for (ZyEmotImgSpan span : emotImgSpans) {
                span.setEmotImgSpanCallback(callback);
            }
        }
    }

    /**
     * @return 格式化后的文本
     */
    public String getTextFormated() {
        if (hasFixPrefix()) {
            return getTextWithoutFixPre();
        } else {
            return getText().toString();
        }
    }

    /**
     * Removes the prefix only when the text really begins with it, e.g. prefix "#a " and text "#a
     * hi" give "hi"; text not starting with it is returned whole.
     */
    public String getTextWithoutFixPre() {
        String txt = getText().toString();
        if (hasFixPrefix()) {
            if (txt.startsWith(fixPrefix)) {
                txt = txt.substring(fixPrefix.length(), txt.length());
            }
        }
        return txt;
    }

    /**
     * @param source 格式化文本
     */
    public void setTextFormated(String source) {
        setText(ZyEditorHelper.fromHtml(source));
        initSpanCallbacks();
    }

    /**
     * @param info 格式化后的实体对象
     */
    public void setTextFormated(ParserResultInfo info) {
        setText(ZyEditorHelper.fromHtml(info));
        initSpanCallbacks();
    }

    /**
     * @param info 书籍实体对象
     * @desc 插入书籍
     */
    public void inputBookItem(BookInsertInfo info) {
        if (info == null) {
            return;
        }
        //首先添加不显示的占位字符
        int cursorPosition = getSelectionStart();
        // The span gets the shared callback before it is placed, so it can report selection and
        // close clicks at once.
        ZyReplacementSpan replacementSpan = new ZyBookSpan(info);
        replacementSpan.setCallback(getCallback());
        //确认是否需要附加\n
        boolean needAddNewLine = false;
        String appendStr = "a";
        if (cursorPosition != 0) {
            char lastChar = getEditableText().charAt(cursorPosition - 1);
            if (!NEWLINE.equals(String.valueOf(lastChar))) {
                needAddNewLine = true;
                appendStr = "\n" + appendStr;
            }
        }
        getEditableText().insert(cursorPosition, appendStr);
        //设置Span
        int actualPosition = cursorPosition;
        if (needAddNewLine) {
            actualPosition = actualPosition + 1;
        }
        // The span starts after the optional leading newline and ends at the end of the inserted
        // string, so it always covers just the placeholder character.
        getEditableText().setSpan(replacementSpan, actualPosition, cursorPosition + appendStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //附加一个\n
        insertNewLineAfter(actualPosition);
        //根据当前Span数量对UI进行更改
        updateInsertBookState();
        // The watcher already saw the raw inserts before the span existed; this extra call reports
        // the finished card.
        if (zyTextWatcher != null) {
            zyTextWatcher.afterTextChanged(getEditableText());
        }
    }

    public void inputEmot(ZyEditorHelper.EmotSaveFormat emotFormat) {
        inputEmot(emotFormat, false);
    }

    /**
     * @param emotFormat
     * @param isInputFix 判断是否为除通用编辑框外的表情输入
     * @desc 插入表情（目前为表情与表情贴）
     */
    public void inputEmot(ZyEditorHelper.EmotSaveFormat emotFormat, boolean isInputFix) {
        int cursorPosition = getSelectionStart();
        // Type 0 is inserted as plain characters without a span; other types insert their
        // save-format string and cover it with an image span.
        if (emotFormat.type == 0) {
            //直接添加字符串，不添加Span
            getEditableText().insert(cursorPosition, emotFormat.strChar);
        } else {
            String source = ZyEditorHelper.getStrSaveFormat(emotFormat, isInputFix);
            int oriLength = getEditableText().length();
            // Input filters such as ZyEditLengthFilter may drop or shorten the insert, so the span
            // is placed only if the length grew by the full source length, e.g. 10 + 7 = 17.
            getEditableText().insert(cursorPosition, source);
            //仅在文本完整插入时设置Span
            if (getEditableText().length() == oriLength + source.length()) {
                ZyEmotImgSpan imgSpan = new ZyEmotImgSpan(source);
                getEditableText().setSpan(imgSpan, cursorPosition, cursorPosition + source.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (zyTextWatcher != null) {
                    zyTextWatcher.afterTextChanged(getEditableText());
                }
            }
        }
    }

    /**
     * @param picUrl  图片url
     * @param picPath 本地path
     * @desc 插入图片
     */
    public void inputImg(String picUrl, String picPath) {
        if (StringUtil.isEmpty(picUrl)) {
            return;
        }
        int cursorPosition = getSelectionStart();
        ZyReplacementSpan replacementSpan = new ZyImgSpan(picUrl, picPath);
        replacementSpan.setCallback(getCallback());
        //确认是否需要附加\n
        boolean needAddNewLine = false;
        String appendStr = "a";
        if (cursorPosition != 0) {
            char lastChar = getEditableText().charAt(cursorPosition - 1);
            if (!NEWLINE.equals(String.valueOf(lastChar))) {
                needAddNewLine = true;
                appendStr = "\n" + appendStr;
            }
        }
        getEditableText().insert(cursorPosition, appendStr);
        //设置Span
        int actualPosition = cursorPosition;
        if (needAddNewLine) {
            actualPosition = actualPosition + 1;
        }
        getEditableText().setSpan(replacementSpan, actualPosition, cursorPosition + appendStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //附加一个\n
        insertNewLineAfter(actualPosition);
        //根据当前Span数量对UI进行更改
        updateInsertImgState();
        if (zyTextWatcher != null) {
            zyTextWatcher.afterTextChanged(getEditableText());
        }
    }

    //拉取当前所有已插入书籍的id
    public String getBookIds() {
        StringBuilder sb = new StringBuilder();
        ZyBookSpan[] bookSpans = getEditableText().getSpans(0, getEditableText().length(), ZyBookSpan.class);
        if (bookSpans != null && bookSpans.length > 0) {
            for (ZyBookSpan span : bookSpans) {
                if (span.getSource() != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(span.getSource().bookId);
                }
            }
        }
        return sb.toString();
    }


    /**
     * True when there are no picture spans or every one has a source that reports itself valid;
     * the first failing span returns false.
     */
    public boolean checkImgSpanValid() {
        ZyImgSpan[] imgSpans = getEditableText().getSpans(0, getEditableText().length(), ZyImgSpan.class);
        if (imgSpans != null && imgSpans.length > 0) {
            for (ZyImgSpan span : imgSpans) {
                if (span.getSource() == null || !span.getSource().isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return 占位符计算后的Length
     */
    public int getLengthFormated() {
        int len = getLength(getEditableText());
        if (hasFixPrefix()) {
            len -= fixPrefix.length();
        }
        return len;
    }

    public ParserResultInfo getParserResultInfo() {
        // The fixed prefix is left out, as in getTextFormated, since setText puts it back.
        if (hasFixPrefix() && getText().toString().startsWith(fixPrefix)) {
            return ZyEditorParser.toHtml((Spanned) getEditableText().subSequence(fixPrefix.length(), getEditableText().length()));
        }
        return ZyEditorParser.toHtml(getEditableText());
    }

    private CharSequence getClipText() {
        return Util.getClipTxt();
    }

    /**
     * Creates the shared span callback on first use and returns the same object afterwards.
     */
    private ZyReplacementSpan.Callback getCallback() {
        if (spanCallback == null) {
            spanCallback = new ZyReplacementSpan.Callback() {
                @Override
                public void onSelectStatusChanged(final ZyReplacementSpan span, final boolean isSelect, boolean hasBordered, final boolean hasCallback) {
                    // Posted so the caret move runs after the current event has been handled; the
                    // caret lands after the span's end only when the span is selected and asked
                    // for a callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (hasCallback && isSelect) {
                                int end = getEditableText().getSpanEnd(span);
                                setSelection(end);
                            }
                        }
                    });
                }

                @Override
                public void clickClose(ZyReplacementSpan span) {
                    // Deleting the span's range removes its placeholder; handleTextChanged then
                    // runs for the deletion like for a typed one.
                    int start = getEditableText().getSpanStart(span);
                    int end = getEditableText().getSpanEnd(span);
                    getEditableText().delete(start, end);
                    clearShadowOf(ZyEditText.this);
                    // The caret position read right after the delete is applied again once the
                    // current event has been handled.
                    final int cursorPos = getSelectionStart();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setSelection(cursorPos);
                        }
                    });
                }

                @Override
                public void invalidate(ZyReplacementSpan span) {
                    clearShadowOf(ZyEditText.this);
                }

                /**
                 * @desc 图片加载完成回调
                 */
                @Override
                public void onImgReady() {
                    if (getSpanResourceListenerOf(ZyEditText.this) == null) {
                        return;
                    }
                    if (isAllImgReady()) {
                        getSpanResourceListenerOf(ZyEditText.this).onReady();
                    }
                }
            };
        }
        return spanCallback;
    }

    /**
     * Scans spans from the last one returned by getSpans back to the first and returns the first
     * whose end equals position. Unlike selectSpanEndingAt it covers every ReplacementSpan,
     * emoticons included, and changes no selection state.
     */
    private ReplacementSpan findSpanEndingAt(int position) {
        ReplacementSpan[] spans = getEditableText().getSpans(0, position, ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            int idx;
            for (idx = spans.length - 1; idx >= 0; idx--) {
                if (getEditableText().getSpanEnd(spans[idx]) == position) {
                    break;
                }
            }
            if (idx >= 0) {
                return spans[idx];
            }
        }
        return null;
    }

    /**
     * Copies the selection, or the whole text when the view has no focus. The copy is a separate
     * spanned subsequence: emoticons are swapped for their simple format, and cards and pictures
     * are deleted with their placeholders, so the clipboard receives plain text only. Span offsets
     * are read again after each edit of the copy. Cut then deletes the range from the editor
     * itself.
     */
    private void cutOrCopy(boolean copyMode) {
        int selectionStart = 0;
        int selectionEnd = length();
        if (isFocused()) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();
            selectionStart = Math.max(0, Math.min(selStart, selEnd));
            selectionEnd = Math.max(0, Math.max(selStart, selEnd));
        }
        CharSequence subSpanned = getEditableText().subSequence(selectionStart, selectionEnd);
        ReplacementSpan[] replacementSpans = ((Editable) subSpanned).getSpans(0, subSpanned.length(), ReplacementSpan.class);
        if (replacementSpans != null && replacementSpans.length > 0) {
            for (int i = replacementSpans.length - 1; i >= 0; i--) {
                ReplacementSpan span = replacementSpans[i];
                int start = ((Editable) subSpanned).getSpanStart(span);
                int end = ((Editable) subSpanned).getSpanEnd(span);
                if (replacementSpans[i] instanceof ZyEmotImgSpan
                        || replacementSpans[i] instanceof ZyEmotCharSpan) {
                    ((Editable) subSpanned).insert(end, ZyEditorHelper.getEmotSimpleFormat(subSpanned.toString().substring(start, end)));
                }
                ((Editable) subSpanned).delete(start, end);
            }
        }
        setClipText(subSpanned.toString());
        // The caret moves to the end of the range before a cut deletes it, so after the delete it
        // rests at the cut point.
        setSelection(selectionEnd);
        if (!copyMode) {
            getEditableText().delete(selectionStart, selectionEnd);
        }
    }

    /**
     * Replaces the selection, or the whole text when unfocused, with the clipboard as a plain
     * string; no spans are rebuilt, and the editor's input filters still apply, so the length
     * filter may shorten the paste. A null clipboard only moves the caret.
     */
    private void pasteText() {
        int selStart = 0;
        int selEnd = length();
        if (isFocused()) {
            int curStart = getSelectionStart();
            int curEnd = getSelectionEnd();
            selStart = Math.max(0, Math.min(curStart, curEnd));
            selEnd = Math.max(0, Math.max(curStart, curEnd));
        }
        setSelection(selEnd);
        CharSequence text = getClipText();
        if (text != null) {
            String source = text.toString();
            //若不允许换行，移除所有换行
            if (enterDisabled) {
                source = source.replaceAll("\n", "");
            }
            getEditableText().replace(selStart, selEnd, source);
        }
    }

    /**
     * Inserts the newline after the character at cursor, i.e. right after a placeholder that sits
     * at that index.
     */
    private void insertNewLineAfter(int cursor) {
        getEditableText().insert(cursor + 1, "\n");
    }

    /**
     * Hides the caret while it sits collapsed directly after a card or picture span, which
     * selectSpanEndingAt marks as selected at the same time.
     */
    private void updateCursorVisibility(Editable s) {
        if (getSelectionStart() == getSelectionEnd()) {
            if (selectSpanEndingAt(getSelectionStart()) != null) {
                setCursorVisible(false);
                return;
            }
        }
        setCursorVisible(true);
    }

    /**
     * Runs after each change: applies the pending style, refreshes card and picture counts on
     * shrinking edits, drops a typed newline when Enter is disabled, removes the rest of a span
     * cut by a one-character deletion, and keeps typed text off the line of a following card.
     * Several of these steps edit the text and so re-enter this method.
     */
    private void handleTextChanged(CharSequence s, int start, int before, int count) {
        applyStyleSpans(s, start, before, count);
        if (count < before) {
            updateInsertBookState();
            updateInsertImgState();
        }
        //如果设置禁止换行，移除输入的单个换行符
        if (enterDisabled && count == 1 && before == 0) {
            if (s != null && NEWLINE.equals(s.toString().subSequence(start, start + 1))) {
                getEditableText().delete(start, start + 1);
            }
        }
        //只有删除一个字符时才会触发span删除逻辑
        if (before - count == 1) {
            ReplacementSpan span = findSpanEndingAt(start);
            if (span != null) {
                int end = getEditableText().getSpanEnd(span);
                if (start == end) {
                    int spanStart = getEditableText().getSpanStart(span);
                    int spanEnd = getEditableText().getSpanEnd(span);
                    //Span被截断时删除其剩余部分
                    if (shouldDeleteSpan(span, spanStart, spanEnd)) {
                        getEditableText().delete(spanStart, spanEnd);
                    }
                }
            }
        }
        // Text typed directly before a card gets a newline after it so the card keeps its own
        // line: "x\nba\n" with the card now at 3 becomes "x\nb\na\n" and the caret stays at 3,
        // before the new newline. The length check guards against the text having shrunk in the
        // steps above.
        if (count > 0) {
            int strLen = s.toString().length();
            if (strLen < start + count) {
                return;
            }
            // A single newline is left alone, which also ends the re-entry caused by the newline
            // this block inserts.
            if (count == 1 && NEWLINE.equals(s.toString().subSequence(start, start + count))) {
            } else if (hasSpanStartingAt(start + count)) {
                getEditableText().insert(start + count, NEWLINE);
                setSelection(start + count);
            }
        }
    }

    /**
     * Called before a change; when the change shrinks the text, picture spans overlapping the
     * range about to be removed are told to delete themselves. A replacement of equal or greater
     * length leaves them alone.
     */
    private void deleteRemovedImgSpans(CharSequence s, int start, int before, int count) {
        if (before > count) {
            int delEnd = start + before;
            ZyImgSpan[] img = getEditableText().getSpans(start, delEnd, ZyImgSpan.class);
            if (img != null && img.length > 0) {
                for (ZyImgSpan span : img) {
                    span.delete();
                }
            }
        }
    }

    /**
     * The editor action is consumed only for an Enter key event while Enter is disabled. The
     * long-click listener calls the custom listener only when the finger has not moved, and
     * returns touchMoved, so a moved press is consumed and the default long-press selection runs
     * only for a still press.
     */
    private void init() {
        enterDisabled = false;
        addTextChangedListener(internalTextWatcher);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return isEnterDisabled(ZyEditText.this) && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isTouchMoved(ZyEditText.this) && getLongClickListenerOf(ZyEditText.this) != null) {
                    getLongClickListenerOf(ZyEditText.this).onLongClick(v);
                }
                return isTouchMoved(ZyEditText.this);
            }
        });
    }

    private boolean hasFixPrefix() {
        return !StringUtil.isEmpty(fixPrefix);
    }

    private void clearShadow() {
        setShadowLayer(0, 0, 0, 0);
    }

    /**
     * Length limit measured with getLength rather than raw characters. Cards and pictures cost
     * nothing and emoticons cost less than their source text; inserts that carry spans or parse as
     * one emoticon are accepted whole or rejected.
     */
    public static class ZyEditLengthFilter implements InputFilter {
        public final int maxLength;
        public final String toastText;

        public int getMax() {
            return maxLength;
        }

        public ZyEditLengthFilter(int max) {
            this(max, "");
        }

        public ZyEditLengthFilter(int max, String tips) {
            maxLength = max;
            toastText = tips;
        }

        /**
         * For spanned input, returns the counted length of the inserted slice when spans make it
         * differ from the raw length. For a plain string of 9 to 199 characters that parses as an
         * emoticon, returns its name length plus 2. Otherwise returns -1, meaning the insert is
         * ordinary text.
         */
        private int measureSpanLength(CharSequence source, int start, int end) {
            int spanInsertLength = -1;
            if (source instanceof Spanned) {
                CharSequence insertSpanned = source.subSequence(start, end);
                int insertSpanTheoreticLength = getLength((Spanned) insertSpanned);
                if (insertSpanned.length() != insertSpanTheoreticLength) {
                    spanInsertLength = insertSpanTheoreticLength;
                }
            } else if (end - start > 8) {
                //表情粘贴
                String insertStr = source.subSequence(start, end).toString();
                if (insertStr.length() < 200) {
                    ZyEditorHelper.EmotSaveFormat emotFormat = ZyEditorHelper.getEmotSaveFormat(insertStr);
                    if (emotFormat != null) {
                        spanInsertLength = emotFormat.name.length() + 2;
                    }
                }
            }
            return spanInsertLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Room left after the replaced range goes away: with a limit of 100, a counted length
            // of 95 and nothing replaced, keep is 5.
            int keep = maxLength - (getLength(dest) - (dend - dstart));
            int spanInsertLength = measureSpanLength(source, start, end);
            if (spanInsertLength > 0) {
                if (keep >= spanInsertLength) {
                    return null;
                }
                if (!StringUtil.isEmpty(toastText)) {
                    APP.showToast(toastText);
                }
                return "";
            }
            // Returning "" rejects the insert and null accepts it unchanged; both cases are
            // standard InputFilter results.
            if (keep <= 0) {
                if (!StringUtil.isEmpty(toastText)) {
                    APP.showToast(toastText);
                }
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // keep becomes an index into source. Inserting "abcdefgh" with 5 free gives
                // "abcde" plus the toast; if index 4 were a high surrogate the cut moves to 4 so a
                // surrogate pair is not split, and a cut that falls back to start inserts nothing.
                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                if (keep < end) {
                    if (!StringUtil.isEmpty(toastText)) {
                        APP.showToast(toastText);
                    }
                }
                return source.subSequence(start, keep);
            }
        }
    }

    /**
     * Counted length of spanned text: each card or picture span subtracts its whole range, so it
     * counts zero. Any other replacement span is counted from its start up to the next "_" plus 2:
     * a span over 10..20 with "_" at 14 counts 6 instead of 10. Null counts 0.
     */
    public static int getLength(Spanned sp) {
        if (sp == null) {
            return 0;
        }
        int length = sp.length();
        ReplacementSpan[] spans = sp.getSpans(0, length, ReplacementSpan.class);
        if (spans == null || spans.length <= 0) {
            return length;
        }
        String raw = sp.toString();
        for (ReplacementSpan span : spans) {
            int s = sp.getSpanStart(span);
            int e = sp.getSpanEnd(span);
            if (span instanceof ZyReplacementSpan) {
                length = length - (e - s);
            } else {
                int idx = raw.indexOf("_", s);
                length = length - (e - s) + (idx - s + 2);
            }
        }
        return length;
    }

    /**
     * Blocks Delete when it would remove prefix text. With a prefix of 4 characters, a caret at 4
     * is blocked and at 5 allowed; a selection 3..6 is blocked and 4..6 allowed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && hasFixPrefix()) {
                int start = getSelectionStart();
                int end = getSelectionEnd();
                if ((start == end && start <= fixPrefix.length())
                        || (start < end && start < fixPrefix.length())) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reused by delEmot for each simulated Delete press.
     */
    public KeyEvent keyDownDelete = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
    public KeyEvent keyUpDelete = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

    //粗略模拟用户按下按键的动作
    public void delEmot() {
        // The down event goes through dispatchKeyEvent so the prefix guard applies; the up event
        // is given to onKeyUp directly.
        dispatchKeyEvent(keyDownDelete);
        onKeyUp(KeyEvent.KEYCODE_DEL, keyUpDelete);
    }

    /**
     * range is how far the content can scroll: a 1000-pixel layout in a 400-pixel text area gives
     * 600. The result is true when the view is scrolled down, or when it is at the top and range
     * is 2 or more; content that fits gives a negative range and returns false at the top.
     */
    private boolean isScrollable() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        int curr = getScrollY();
        int range = layout.getHeight() - (getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
        if (range == 0) {
            return false;
        }
        return curr > 0 || curr < range - 1;
    }

    //可滚动时阻止父容器拦截触摸事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isScrollable()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Converts a view x into content x for Layout lookups and span hit tests: padding is
     * subtracted and horizontal scroll added.
     */
    private int toContentX(int x) {
        return x - getTotalPaddingLeft() + getScrollX();
    }

    /**
     * Same conversion for y, using top padding and vertical scroll.
     */
    private int toContentY(int y) {
        return y - getTotalPaddingTop() + getScrollY();
    }

    /**
     * Applies styleFlags to text that grew the content, and for a pure deletion removes style
     * spans left empty at the deletion point.
     */
    private void applyStyleSpans(CharSequence source, int start, int before, int count) {
        if (count > before) {
            //粗体处理部分
            StyleSpan[] styles = getEditableText().getSpans(start, start + count, StyleSpan.class);
            //样式已设置为填充样式，判定范围内是否全部填充
            if ((styleFlags & TYPE_BOLD) > 0) {
                boolean needSet = true;
                if (styles != null && styles.length > 0) {
                    for (StyleSpan s : styles) {
                        if (s.getStyle() == Typeface.BOLD) {
                            needSet = false;
                            break;
                        }
                    }
                }
                if (needSet) {
                    getEditableText().setSpan(new StyleSpan(Typeface.BOLD), start, start + count, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                //样式已清空，重排范围内需要保留的Style属性
                if (styles != null && styles.length > 0) {
                    //只取第一个bold的Span变更属性
                    for (StyleSpan span : styles) {
                        if (span.getStyle() == Typeface.BOLD) {
                            // Turning bold off undoes that growth: bold 0..5 with "x" typed at 5
                            // grows to 0..6 and is set back to 0..5. A span that starts at the
                            // insert point is kept as it is.
                            int s = getEditableText().getSpanStart(span);
                            //仅调整结束位置至插入点
                            if (s < start) {
                                getEditableText().removeSpan(span);
                                getEditableText().setSpan(span, s, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                            break;
                        }
                    }
                }
            }
            //颜色处理部分
            ForegroundColorSpan[] colors = getEditableText().getSpans(start, start + count, ForegroundColorSpan.class);
            if ((styleFlags & TYPE_COLOR) > 0) {
                if (colors == null || colors.length == 0) {
                    //未选择到Color属性时直接设置
                    CharacterStyle span = new ForegroundColorSpan(Color.RED);
                    getEditableText().setSpan(span, start, start + count, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                if (colors != null && colors.length > 0) {
                    // Same trimming for colour, applied only to the first colour span found.
                    int s = getEditableText().getSpanStart(colors[0]);
                    if (s < start) {
                        getEditableText().removeSpan(colors[0]);
                        getEditableText().setSpan(colors[0], s, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
        } else if (count == 0) {
            //当前无内容填充，移除空的样式Span
            CharacterStyle[] spans = getEditableText().getSpans(start, start, CharacterStyle.class);
            if (spans != null && spans.length > 0) {
                for (CharacterStyle span : spans) {
                    int s = getEditableText().getSpanStart(span);
                    int e = getEditableText().getSpanEnd(span);
                    if (s == start && e == start) {
                        getEditableText().removeSpan(span);
                    }
                }
            }
        }
    }

    //获取指定点击位置的ReplacementSpan
    @Nullable
    private ZyReplacementSpan getReplacementSpanAt(int x, int y) {
        x = toContentX(x);
        y = toContentY(y);
        final Layout layout = getLayout();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        ZyReplacementSpan[] spans = getEditableText().getSpans(offset, offset, ZyReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            return spans[spans.length - 1];
        } else {
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            // Asks the span under the finger whether it wants this touch; the answer decides at
            // release whether the tap goes to the span.
            case MotionEvent.ACTION_DOWN:
                touchDownPos[0] = x;
                touchDownPos[1] = y;
                touchMoved = false;
                ZyReplacementSpan span = getReplacementSpanAt(x, y);
                if (span != null) {
                    touchIntercepted = span.interceptTouchEvent(toContentX(x), toContentY(y));
                }
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - touchDownPos[0];
                int dy = y - touchDownPos[1];
                // With a slop of 8 pixels, moving 6 pixels both ways gives 72 against 64 and
                // counts as moved.
                if (dx * dx + dy * dy > TOUCH_SLOP * TOUCH_SLOP) {
                    touchMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchMoved) {
                    // Returning without calling super skips the EditText's own handling of the
                    // release, such as placing the caret.
                    return true;
                }
                if (touchIntercepted) {
                    long clickTime = System.currentTimeMillis() - touchDownTime;
                    if (clickTime < CLICK_TIMEOUT_MS) {
                        // The span is looked up again at the release point, so the tap goes to
                        // whichever span lies under the finger at the end.
                        ZyReplacementSpan hitSpan = getReplacementSpanAt(x, y);
                        if (hitSpan != null) {
                            hitSpan.handleTouchEvent(toContentX(x), toContentY(y));
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every text load, including setTextFormated and setFixPre, comes through here, so the
        // prefix is put back after the content is replaced; the insert runs the text watchers.
        super.setText(text, type);
        //如果存在固定前缀，需要在正文前先插入，然后设置Span
        if (hasFixPrefix()) {
            getEditableText().insert(0, fixPrefix);
            if (fixPrefixSpan != null) {
                getEditableText().setSpan(fixPrefixSpan, 0, fixPrefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void refreshCursorState() {

    }

    public void updateCursor(boolean isSelection) {

    }

    /**
     * @desc 表情选中状态与选中选区不符合时，刷新选中状态
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        //防止前缀被删除
        if (hasFixPrefix() && selStart < fixPrefix.length() && getEditableText().length() >= fixPrefix.length()) {
            int newStart = fixPrefix.length();
            int newEnd = selEnd > newStart ? selEnd : newStart;
            setSelection(newStart, newEnd);
        }
        // Calls selectSpanEndingAt, which also updates every span's selected flag, so this line
        // both shows or hides the caret and marks a card as selected.
        setCursorVisible(!(selStart == selEnd && selectSpanEndingAt(selEnd) != null));
        super.onSelectionChanged(selStart, selEnd);
        // styleFlags follows the selection only while a listener is set; without one, caret moves
        // leave the pending style as it was.
        if (uiUpdateListener != null) {
            updateStyleState();
            refreshCursorState();
            boolean isBold = (styleFlags & TYPE_BOLD) > 0;
            boolean isColor = (styleFlags & TYPE_COLOR) > 0;
            uiUpdateListener.updateStyleBold(isBold);
            uiUpdateListener.updateStyleRed(isColor);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Cut and copy use the span-aware cutOrCopy and fall back to the stock handling if it
        // throws; paste always uses pasteText.
        boolean consume = false;
        switch (id) {
            case android.R.id.cut:
                try {
                    cutOrCopy(false);
                    consume = true;
                } catch (Exception e) {
                    consume = super.onTextContextMenuItem(id);
                }
                break;
            case android.R.id.copy:
                try {
                    cutOrCopy(true);
                    consume = true;
                } catch (Exception e) {
                    consume = super.onTextContextMenuItem(id);
                }
                break;
            case android.R.id.paste:
                pasteText();
                consume = true;
                break;
            default:
                consume = super.onTextContextMenuItem(id);
                break;
        }
        return consume;
    }

    public boolean isCurCursorBold() {
        return (styleFlags & TYPE_BOLD) > 0;
    }

    /**
     * Removes bold from the selected range and clears the bold bit, so text typed next is not
     * bold.
     */
    public void clearStyleBold() {
        clearStyle(TYPE_BOLD);
        styleFlags = styleFlags & ~TYPE_BOLD;
        updateCursor(false);
    }

    /**
     * A caret only sets the bold bit, applied later by applyStyleSpans as text is typed. For a
     * range, existing bold spans are trimmed first so a single new span covers it instead of
     * stacked ones.
     */
    public void setStyleBold() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end) {
            return;
        }
        //空选择情况下仅设置Cursor状态
        if (start == end) {
            styleFlags = styleFlags | TYPE_BOLD;
            updateCursor(false);
            return;
        }
        removeStyleSpans(TYPE_BOLD, start, end);
        getEditableText().setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    public boolean isCurCursorRed() {
        return (styleFlags & TYPE_COLOR) > 0;
    }

    public void clearStyleColorRed() {
        clearStyle(TYPE_COLOR);
        styleFlags = styleFlags & ~TYPE_COLOR;
        updateCursor(false);
    }

    /**
     * Works like setStyleBold with a red colour span and the TYPE_COLOR bit.
     */
    public void setStyleColorRed() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end) {
            return;
        }
        //空选择情况下仅设置Cursor状态
        if (start == end) {
            styleFlags = styleFlags | TYPE_COLOR;
            updateCursor(false);
            return;
        }
        removeStyleSpans(TYPE_COLOR, start, end);
        getEditableText().setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Replaces every input filter set before with a single length filter that has no toast text.
     */
    public void setMaxLength(int maxLength) {
        InputFilter[] inputFilters = new InputFilter[]{
                new ZyEditLengthFilter(maxLength),
        };
        setFilters(inputFilters);
    }

    /**
     * Same as above, with a toast shown whenever the filter shortens or rejects input.
     */
    public void setMaxLength(int maxLength, String tips) {
        InputFilter[] inputFilters = new InputFilter[]{
                new ZyEditLengthFilter(maxLength, tips),
        };
        setFilters(inputFilters);
    }

    public void setZyTextWatcher(IZyTextWatcher textWatcher) {
        this.zyTextWatcher = textWatcher;
    }

    public void setZyOnLongClickListener(IZyOnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public static ZyReplacementSpan.Callback getCallbackOf(ZyEditText zyEditText) {
        return zyEditText.getCallback();
    }

    public static boolean isEnterDisabled(ZyEditText zyEditText) {
        return zyEditText.enterDisabled;
    }

    public static boolean isTouchMoved(ZyEditText zyEditText) {
        return zyEditText.touchMoved;
    }

    public static IZyOnLongClickListener getLongClickListenerOf(ZyEditText zyEditText) {
        return zyEditText.longClickListener;
    }

    /**
     * The before-change count (characters to be removed) and after (new length) become
     * deleteRemovedImgSpans' before and count.
     */
    public static void notifyBeforeTextChanged(ZyEditText zyEditText, CharSequence s, int start, int count, int after) {
        zyEditText.deleteRemovedImgSpans(s, start, count, after);
    }

    public static IZyTextWatcher getTextWatcherOf(ZyEditText zyEditText) {
        return zyEditText.zyTextWatcher;
    }

    public static void notifyTextChanged(ZyEditText zyEditText, CharSequence s, int start, int before, int count) {
        zyEditText.handleTextChanged(s, start, before, count);
    }

    public static void notifyAfterTextChanged(ZyEditText zyEditText, Editable s) {
        zyEditText.updateCursorVisibility(s);
    }

    /**
     * Receives the same calls as a TextWatcher, each after the view's own handling of that change.
     */
    public interface IZyTextWatcher {
        void beforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void afterTextChanged(Editable s);
    }

    /**
     * The return value is not used by the long-click listener set in init.
     */
    public interface IZyOnLongClickListener {
        boolean onLongClick(View v);
    }

    public void setZyUIUpdateListener(IZyUIUpdateListener uiUpdateListener) {
        this.uiUpdateListener = uiUpdateListener;
    }

    /**
     * enterDisabled is set false only in init, so after this call Enter stays blocked for the life
     * of the view.
     */
    public void disableKeyEventEnter() {
        enterDisabled = true;
    }

    @VersionCode(11200)
    public void release() {
        releaseImgSpans();
    }

    public static void clearShadowOf(ZyEditText zyEditText) {
        zyEditText.clearShadow();
    }

    /**
     * Removes the stored draft and forgets the key, so saveCache does nothing until
     * setTextFromCache sets a key again.
     */
    public void deleteCache(int type) {
        if (!StringUtil.isEmpty(cacheKey)) {
            ZyEditorDraftUtil.deleteDraft(type, cacheKey);
            cacheKey = null;
        }
    }

    /**
     * Saves the parsed content, prefix excluded, together with mDraftExt under the current key.
     */
    public void saveCache(int type) {
        if (!StringUtil.isEmpty(cacheKey)) {
            ParserResultInfo info = this.getParserResultInfo();
            info.draftExt = mDraftExt;
            ZyEditorDraftUtil.saveDraft(type, cacheKey, info);
        }
    }

    /**
     * The key is kept even when no draft exists, so a later saveCache writes under it.
     */
    public void setTextFromCache(int type, String key) {
        cacheKey = key;
        ParserResultInfo draft = ZyEditorDraftUtil.getDraft(type, key);
        if (draft != null) {
            setTextFormated(draft);
            mDraftExt = draft.draftExt;
        }
    }

    /**
     * A change means no prefix before and a non-empty one now, or a different value, null or empty
     * included. On a change the body is read while the old prefix is still set, then set again as
     * a plain string, so spans in it are not carried over and setText adds the new prefix; the
     * caret then moves to the end.
     */
    public void setFixPre(String fixPre, @ColorInt int fixColor) {
        boolean isFixPreChanged = (!hasFixPrefix() && !StringUtil.isEmpty(fixPre)) ||
                (hasFixPrefix() && !this.fixPrefix.equals(fixPre));
        String oldTxtWithoutFix = isFixPreChanged ? getTextWithoutFixPre() : "";
        this.fixPrefix = fixPre;
        this.fixPrefixSpan = new ForegroundColorSpan(fixColor);
        if (isFixPreChanged) {
            setText(oldTxtWithoutFix);
        }
        setSelection(getEditableText().length());
    }

    /**
     * Each method receives a flag computed by the view: whether the selection is bold or red, or
     * whether books or pictures have reached their limit.
     */
    public interface IZyUIUpdateListener {
        void updateStyleBold(boolean hasBold);

        void updateStyleRed(boolean hasRed);

        void updateInsertBook(boolean hasBook);

        void updateInsertImg(boolean hasImg);
    }

    /**
     * Fired through the shared span callback when a picture load leaves every picture span ready.
     */
    @VersionCode(11200)
    public interface ISpanResourceReadyListener {
        void onReady();
    }

    /**
     * @return
     * @desc 所有图片是否加载完成
     */
    @VersionCode(11200)
    public boolean isAllImgReady() {
        ZyImgSpan[] imgSpans = getEditableText().getSpans(0, getEditableText().length(), ZyImgSpan.class);
        if (imgSpans == null) {
            return true;
        }
        boolean isAllReady = true;
        for (int i = 0, n = imgSpans.length; i < n; i++) {
            if (!imgSpans[i].isResourceReady()) {
                isAllReady = false;
            }
        }
        return isAllReady;
    }

    @VersionCode(11200)
    public void setSpanResourceReadyListener(ISpanResourceReadyListener listener) {
        this.spanResourceReadyListener = listener;
    }

    public static ISpanResourceReadyListener getSpanResourceListenerOf(ZyEditText zyEditText) {
        return zyEditText.spanResourceReadyListener;
    }

}
