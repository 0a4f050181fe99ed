/*
 * Rebuilds editor spans from the markup ZyEditorParser writes. Html.fromHtml reports the unknown
 * zybody root to handleTag, which captures the output builder and installs this object as the SAX
 * content handler, so later element and text events arrive here instead of at the platform
 * converter. Opening span, zyemot, zybook and zyimg tags leave zero-length marker spans at the
 * current end, and the matching closing tag finds the last such marker, removes it and covers the
 * text written since with the real span. p and div force a blank line and br adds one newline. In
 * mode 3 only emotion tags are tracked, and their text is rewritten to a simple format.
 */
package com.torbedor.iReader.ui.view.widget.editor.parser;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEmotCharSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEmotImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyBookSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyImgSpan;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import app.util.StringUtil;

/**
 * html自定义标记解析
 */
public class ZyEditorTagHandler implements Html.TagHandler, ContentHandler {

	// span
	public static class Span {
		/**
		 * Style flags and values for one run: ZyEditorParser fills them from a run's spans when
		 * writing, while parseStyleAttribute fills them from a style attribute and then uses the
		 * instance itself as the open-tag marker.
		 */
		public boolean isBold;
		public boolean isItalic;
		public boolean isSetColor;
		public boolean isSetSize;
		/**
		 * Pixel size, read only when isSetSize is true.
		 */
		public int     fontSize;
		/**
		 * ARGB colour, read only when isSetColor is true.
		 */
		public int     fontColor;
	}

	/**
	 * Zyemot, Zyimg and Zybook carry no data; their instances only record where an emotion, image
	 * or book tag opened, and the private constructors keep their creation inside this class.
	 */
	public static class Zyemot {
		private Zyemot() {}
	}

	public static class Zyimg {
		private Zyimg() {}
	}

	public static class Zybook {
		private Zybook() {}
	}

	public static final String TAG_EMOT        = "zyemot";
	public static final String TAG_IMG         = "zyimg";
	public static final String TAG_BOOK        = "zybook";
	/**
	 * Book and image tags hold a placeholder made of the prefix, a one-based index and then $},
	 * which parseBookSpan and parseImgSpan turn back into a list lookup.
	 */
	public static final String CONTENT_IMG_PRE    = "{$图片";
	public static final String CONTENT_IMG_AFTER  = "$}";
	public static final String CONTENT_BOOK_PRE   = "{$书籍";
	public static final String CONTENT_BOOK_AFTER = "$}";

	public static final String STYLE_KEY_BOLD   = "font-weight";
	public static final String STYLE_KEY_ITALIC = "font-style";
	public static final String STYLE_KEY_SIZE   = "font-size";
	public static final String STYLE_KEY_COLOR  = "color";

	public static final String STYLE_VALUE_BOLD   = "bold";
	public static final String STYLE_VALUE_ITALIC = "italic";


	/**
	 * 将样式标记转换为对应的span
	 *
	 * @param spans
	 */
	public static void applyStyleSpan(SpannableStringBuilder spans) {
		// The last open Span mark is taken as the one for the tag being closed; each closing tag
		// removes its mark, so a closed tag is never matched again.
		Object obj = findLastSpan(spans, Span.class);
		if (obj == null) {
			return;
		}

		// The mark is a zero-length SPAN_MARK_MARK span set when the tag opened, so text appended
		// since lies after it; the end is the current length because this runs on the closing tag.
		int start = spans.getSpanStart(obj);
		int end = spans.length();

		// The mark is removed even when the tag enclosed no text, and in that case no style is
		// applied.
		spans.removeSpan(obj);
		if (start >= 0 && end > start) {

			Span span = (Span) obj;
			if (span.isBold) {
				spans.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), start, end, Spanned
						.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if (span.isItalic) {
				spans.setSpan(new android.text.style.StyleSpan(Typeface.ITALIC), start, end, Spanned
						.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if (span.isSetColor) {
				spans.setSpan(new ForegroundColorSpan(span.fontColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if (span.isSetSize) {
				spans.setSpan(new AbsoluteSizeSpan(span.fontSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	// 设置书籍
	public static void applyBookSpan(SpannableStringBuilder spans, ParserResultInfo parserInfo) {
		Object obj = findLastSpan(spans, Zybook.class);
		if (obj == null) {
			return;
		}

		int start = spans.getSpanStart(obj);
		int end = spans.length();

		spans.removeSpan(obj);
		if (start >= 0 && end > start) {

			// 获取book对象
			String url = spans.subSequence(start, end).toString();
			// The enclosed text is the placeholder; if it cannot be resolved, the characters stay
			// as plain text with no span.
			ZyBookSpan span = parseBookSpan(url, parserInfo);

			if (span != null) {
				spans.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	// 设置表情
	public static void applyEmotSpan(SpannableStringBuilder spans, int mode, int maxEmotImgSize) {
		Object obj = findLastSpan(spans, Zyemot.class);
		if (obj == null) {
			return;
		}

		int start = spans.getSpanStart(obj);
		int end = spans.length();

		spans.removeSpan(obj);
		if (start >= 0 && end > start) {

			String url = spans.subSequence(start, end).toString();

			// Mode 1 draws the emotion as an image, limited to maxEmotImgSize only when that is
			// positive; any other mode that gets here uses a character span. Mode 3 never gets
			// here, because handleEndTag skips emotion tags in that mode.
			if (1 == mode) {
				ZyEmotImgSpan span = new ZyEmotImgSpan(url);
				if (maxEmotImgSize > 0) {
					span.setMaxSize(maxEmotImgSize);
				}
				spans.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spans.setSpan(new ZyEmotCharSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	// 设置图片
	public static void applyImgSpan(SpannableStringBuilder spans, ParserResultInfo parserInfo) {
		Object obj = findLastSpan(spans, Zyimg.class);
		if (obj == null) {
			return;
		}

		int start = spans.getSpanStart(obj);
		int end = spans.length();

		spans.removeSpan(obj);
		if (start >= 0 && end > start) {

			// 获取图片对象
			String url = spans.subSequence(start, end).toString();
			ZyImgSpan span = parseImgSpan(url, parserInfo);

			if (span != null) {
				spans.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Returns null when the text holds no span of the class, which the apply methods treat as a
	 * closing tag with no opening one.
	 */
	public static Object findLastSpan(Spanned spanned, Class clazz) {
		Object[] sps = spanned.getSpans(0, spanned.length(), clazz);
		if (sps.length == 0) {
			return null;
		}
		return sps[sps.length - 1];
	}

	// 解析书籍
	public static ZyBookSpan parseBookSpan(String url, ParserResultInfo parserInfo) {
		ZyBookSpan span = null;

		if (parserInfo != null && parserInfo.bookList != null && parserInfo.bookList.size() > 0 && !StringUtil.isEmpty
				(url)) {
			try {
				// For a placeholder holding 2, the text between the prefix and $} is "2", which
				// selects bookList.get(1). A missing $}, a non-number or an index outside the list
				// throws, and the catch turns that into null.
				int index = url.indexOf(CONTENT_BOOK_AFTER);
				String suffix = url.substring(CONTENT_BOOK_PRE.length(), index);

				BookInsertInfo bookInfo = parserInfo.bookList.get(Integer.parseInt(suffix) - 1);
				if (bookInfo != null) {
					span = new ZyBookSpan(bookInfo);
				}
			} catch (Exception e) {
				span = null;
			}
		}

		return span;
	}

	// 解析图片
	public static ZyImgSpan parseImgSpan(String url, ParserResultInfo parserInfo) {
		ZyImgSpan span = null;

		// Follows the same placeholder rules as parseBookSpan, but resolves the index against
		// picList.
		if (parserInfo != null && parserInfo.picList != null && parserInfo.picList.size() > 0 && !StringUtil.isEmpty
				(url)) {
			try {
				int index = url.indexOf(CONTENT_IMG_AFTER);
				String suffix = url.substring(CONTENT_IMG_PRE.length(), index);

				ImgInsertInfo picInfo = parserInfo.picList.get(Integer.parseInt(suffix) - 1);
				if (picInfo != null) {
					span = new ZyImgSpan(picInfo);
				}
			} catch (Exception e) {
				span = null;
			}
		}

		return span;
	}

	public static void appendNewline(SpannableStringBuilder text) {
		text.append("\n");
	}

	/**
	 * Makes the text end in at least two newlines unless it is empty: "a" and "a\n" both become
	 * "a\n\n", and text already ending in two newlines is left unchanged.
	 */
	public static void ensureParagraphBreak(SpannableStringBuilder text) {
		int len = text.length();

		if (len >= 1 && text.charAt(len - 1) == '\n') {
			if (len >= 2 && text.charAt(len - 2) == '\n') {
				return;
			}

			appendNewline(text);

		} else {
			if (len != 0) {
				appendNewline(text);
				appendNewline(text);
			}
		}
	}

	/**
	 * The output builder of the current parse, null until handleTag runs; that is also the point
	 * at which this object starts receiving element events.
	 */
	public SpannableStringBuilder text;
	public int                    mode;
	/**
	 * True between an opening and a closing emotion tag; tracked only in mode 3.
	 */
	public boolean                isEmot;
	/**
	 * Only a positive value limits the emotion image size, so -1 means no limit.
	 */
	public int                    maxEmotImgSize = -1;//表情最大尺寸
	/**
	 * Lists used to resolve book and image placeholders; when null, those tags leave plain text.
	 */
	public ParserResultInfo parserInfo;


	/**
	 * 格式化样式 <br>
	 * 1 = 表情解析为图片span <br>
	 * 3 = 只处理表情标记内的文本 <br>
	 * 其他 = 表情解析为字符span <br>
	 */
	public ZyEditorTagHandler() {
		this(1);
	}

	public ZyEditorTagHandler(int mode) {
		this(mode, -1);
	}

	public ZyEditorTagHandler(int mode, int maxEmotImgSize) {
		this(mode, maxEmotImgSize, null);
	}

	public ZyEditorTagHandler(int mode, int maxEmotImgSize, ParserResultInfo info) {
		this.mode = mode;
		this.maxEmotImgSize = maxEmotImgSize;
		this.parserInfo = info;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// Html.fromHtml calls this for tags it does not know, the first being the zybody root
		// added by ZyEditorParser.wrapInBody; the cast relies on Html passing its
		// SpannableStringBuilder output.
		text = (SpannableStringBuilder) output;

		// From here on the reader sends its events to this object, so tags after zybody that
		// handleStartTag and handleEndTag do not list add nothing, and only their text is kept.
		xmlReader.setContentHandler(this);
	}

	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void endDocument() throws SAXException {}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		handleStartTag(localName, attrs);
	}

	/**
	 * In mode 3 even p, div and br are ignored, so the text comes out without those breaks.
	 */
	private void handleStartTag(String tag, Attributes attrs) {
		// 只过滤掉emot
		if (3 == mode) {
			if (tag.equalsIgnoreCase(TAG_EMOT)) {
				isEmot = true;
			}

		} else {
			if (tag.equalsIgnoreCase("br")) {
				// <br> is handled on its end tag

			} else if (tag.equalsIgnoreCase("p")) {
				// A paragraph or div starts after a blank line unless the text is empty or already
				// ends in one.
				ensureParagraphBreak(text);

			} else if (tag.equalsIgnoreCase("div")) {
				ensureParagraphBreak(text);

			} else if (tag.equalsIgnoreCase("span")) {
				// Each opening span sets one Span mark, with or without a style, so each closing
				// span has a mark to consume.
				parseStyleAttribute(text, attrs);

			} else if (tag.equalsIgnoreCase(TAG_EMOT)) {
				start(text, new Zyemot());

			} else if (tag.equalsIgnoreCase(TAG_BOOK)) {
				start(text, new Zybook());
			} else if (tag.equalsIgnoreCase(TAG_IMG)) {
				start(text, new Zyimg());
			}
		}
	}

	public static void start(SpannableStringBuilder text, Object mark) {
		int len = text.length();
		// This leaves a zero-length mark at the current end; applyStyleSpan describes how such a
		// mark is later resolved.
		text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
	}

	public static void parseStyleAttribute(SpannableStringBuilder text, Attributes attrs) {
		String style = attrs.getValue("style");
		if (StringUtil.isEmpty(style)) {
			int len = text.length();
			text.setSpan(new Span(), len, len, Spanned.SPAN_MARK_MARK);
			return;
		}

		// Declarations are split on semicolons and each into key and value on colons; any
		// declaration without exactly one colon is skipped. For "font-weight:bold; color:#ff0000"
		// this sets isBold and an opaque red fontColor.
		String[] styleArr = style.split(";");

		Span span = new Span();

		for (String subStyle : styleArr) {
			String[] keyValue = subStyle.split(":");

			if (keyValue.length == 2) {
				String key = keyValue[0].trim();
				String value = keyValue[1].trim();

				if (STYLE_KEY_BOLD.equalsIgnoreCase(key)) {
					if (STYLE_VALUE_BOLD.equalsIgnoreCase(value)) {
						span.isBold = true;
					}

				} else if (STYLE_KEY_ITALIC.equalsIgnoreCase(key)) {
					if (STYLE_VALUE_ITALIC.equalsIgnoreCase(value)) {
						span.isItalic = true;
					}

				} else if (STYLE_KEY_SIZE.equalsIgnoreCase(key)) {
					if (value.endsWith("px")) {
						try {
							// "14px" gives fontSize 14; a value without px or with a non-integer
							// number leaves isSetSize false.
							span.fontSize = Integer.parseInt(value.substring(0, value.length() - 2));
							span.isSetSize = true;

						} catch (Exception e) {}
					}

				} else if (STYLE_KEY_COLOR.equalsIgnoreCase(key)) {
					if (value.startsWith("#")) {
						try {
							// Color.parseColor throws on a malformed value, which is then ignored
							// and leaves isSetColor false.
							span.fontColor = Color.parseColor(value);
							span.isSetColor = true;

						} catch (Exception e) {}
					}
				}
			}
		}

		// The mark is set even when no property was recognized, so every styled <span> leaves one
		// mark for its closing tag. A span without a style attribute sets an empty mark.
		int len = text.length();
		text.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		handleEndTag(localName);
	}

	/**
	 * On each closing tag the matching apply method turns the last open mark of that kind into a
	 * real span over the text written since it opened.
	 */
	private void handleEndTag(String tag) {
		// 只过滤掉emot
		if (3 == mode) {
			if (tag.equalsIgnoreCase(TAG_EMOT)) {
				isEmot = false;
			}

		} else {
			if (tag.equalsIgnoreCase("br")) {
				// A br adds its newline only on the closing event, so each break is counted once.
				text.append("\n");

			} else if (tag.equalsIgnoreCase("p")) {
				ensureParagraphBreak(text);

			} else if (tag.equalsIgnoreCase("div")) {
				ensureParagraphBreak(text);

			} else if (tag.equalsIgnoreCase("span")) {
				applyStyleSpan(text);

			} else if (tag.equalsIgnoreCase(TAG_EMOT)) {
				applyEmotSpan(text, mode, maxEmotImgSize);

			} else if (tag.equalsIgnoreCase(TAG_BOOK)) {
				applyBookSpan(text, parserInfo);
			} else if (tag.equalsIgnoreCase(TAG_IMG)) {
				applyImgSpan(text, parserInfo);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		StringBuilder sb = new StringBuilder();

		// The reader's array may hold more than this event, so only the slice from start with the
		// given length is copied.
		for (int i = 0; i < length; i++) {
			sb.append(ch[i + start]);
		}

		// In mode 3, text inside an emotion tag is replaced by its simple format. All other text
		// has the &lt; and &gt; written by ZyEditorParser.appendEscaped turned back into '<' and
		// '>'.
		if (3 == mode && isEmot) {
			text.append(ZyEditorHelper.getEmotSimpleFormat(sb.toString()));

		} else {
			text.append(sb.toString().replaceAll("&lt;", "<").replaceAll("&gt;", ">"));
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {}

	@Override
	public void skippedEntity(String name) throws SAXException {}
}
