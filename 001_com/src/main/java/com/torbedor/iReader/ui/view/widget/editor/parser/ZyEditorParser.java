/*
 * Converts between the editor's Spanned text and its HTML-like markup, in both directions. toHtml
 * walks the text in three nested levels: ranges between paragraph-style changes, lines split at
 * newline runs, then runs of unchanged character styles. Each level appends to the
 * ParserResultInfo's contentBuilder, and the built string is copied into content at the end. Each
 * run becomes escaped text, optionally inside a span tag with a style attribute, or is replaced by
 * an emotion, book or image tag, with books and images registered in the ParserResultInfo and
 * referenced by index. The fromHtml overloads wrap the markup in a zybody root and hand it to
 * Html.fromHtml with a ZyEditorTagHandler, which rebuilds the spans.
 */
package com.torbedor.iReader.ui.view.widget.editor.parser;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;

import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEmotCharSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEmotImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyBookSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyImgSpan;

/**
 * Editor parsing helper
 */
public class ZyEditorParser {

	/**
	 * package html string in with zybody label
	 *
	 * @param html html str
	 * @return wrapped html
	 */
	public static String wrapInBody(String html) {
		// Null and empty input both become an empty body, so Html.fromHtml always gets a root
		// element.
		if (TextUtils.isEmpty(html)) {
			html = "";
		}
		// This turns &quot; into a literal quote before the text is parsed.
		html = html.replaceAll("&quot;", "\"");
		// zybody is not a tag Html.fromHtml knows, so it is reported to
		// ZyEditorTagHandler.handleTag first, and that handler then takes over the rest of the
		// parse.
		html = "<zybody>" + html + "</zybody>";
		return html;
	}

	/**
	 * Parse HTML string to Spanned
	 *
	 * @param html html str
	 * @param mode parse mode, passed to ZyEditorTagHandler
	 * @param maxEmotImgSize max size of emot images
	 * @return Spanned
	 */
	public static Spanned fromHtml(String html, int mode, int maxEmotImgSize) {
		// This handler gets no ParserResultInfo, so book and image placeholders cannot be resolved
		// and stay as plain text.
		return Html.fromHtml(wrapInBody(html), null, new ZyEditorTagHandler(mode, maxEmotImgSize));
	}

	/**
	 * Parse Spanned to Html String
	 *
	 * @param text Spanned
	 * @return parse result
	 */
	public static ParserResultInfo toHtml(Spanned text) {
		ParserResultInfo parserInfo = new ParserResultInfo();
		appendParagraphs(parserInfo, text);
		// content is set only once the whole text has been walked; contentBuilder holds the
		// partial output until then.
		parserInfo.content = parserInfo.contentBuilder.toString();
		return parserInfo;
	}

	/**
	 * Create Span Text
	 *
	 * @param text parse result holding content, books and images
	 * @return Spanned
	 */
	public static Spanned fromHtml(ParserResultInfo text, int mode, int maxEmotSize) {
		// A null result parses as an empty document, and the handler then has no lists to resolve
		// placeholders against.
		String parserText = (text != null) ? text.content : "";
		return Html.fromHtml(wrapInBody(parserText), null, new ZyEditorTagHandler(mode, maxEmotSize, text));
	}

	/**
	 * Splits the text at each change in ParagraphStyle spans and passes each range to appendLines;
	 * with no paragraph spans the whole text is one range, and an empty text writes nothing.
	 */
	public static void appendParagraphs(ParserResultInfo parserInfo, Spanned text) {
		int next;
		for (int i = 0; i < text.length(); i = next) {
			// paragraph includes span info
			next = text.nextSpanTransition(i, text.length(), ParagraphStyle.class);
			appendLines(parserInfo, text, i, next);
		}
	}

	/**
	 * For "ab\n\ncd", the first pass finds the newline at 2, counts two newlines so next becomes
	 * 4, and writes ab<br><br>; the second pass finds no newline and writes cd with no break.
	 */
	public static void appendLines(ParserResultInfo parserInfo, Spanned text, int start, int end) {
		int next;
		for (int i = start; i < end; i = next) {
			// indexOf returns -1 when no newline remains, so the rest of the range is the last
			// line.
			next = TextUtils.indexOf(text, '\n', i, end);
			if (next < 0) {
				next = end;
			}

			// nl counts the whole run of consecutive newlines, so blank lines become repeated br
			// tags rather than empty lines of their own.
			int nl = 0;
			while (next < end && text.charAt(next) == '\n') {
				next++;
				nl++;
			}

			// next - nl keeps the newline characters themselves out of the styled text.
			appendStyledRun(parserInfo, text, i, next - nl, nl);
		}
	}

	/**
	 *
	 * every paragraph parse span info
	 * @param parserInfo Info
	 * @param text  Spanned
	 * @param begin  begin pos
	 * @param end  end pos
	 * @param newLineNum newLine num
	 */
	public static void appendStyledRun(ParserResultInfo parserInfo, Spanned text, int begin, int end, int newLineNum) {
		int next;
		// Each pass covers a range over which the set of CharacterStyle spans does not change, so
		// one tag describes the whole range.
		for (int i = begin; i < end; i = next) {
			next = text.nextSpanTransition(i, end, CharacterStyle.class);

			// Every span overlapping the range is returned, so a run inside both a bold and an
			// italic StyleSpan gets both flags; for colour and size a later span in the array
			// overwrites an earlier one.
			CharacterStyle[] style = text.getSpans(i, next, CharacterStyle.class);

			ZyEditorTagHandler.Span span = new ZyEditorTagHandler.Span();

			// needSpanStyle decides whether a span tag is written; ignoreTag suppresses both the
			// span tag and the run's own text.
			boolean needSpanStyle = false;
			boolean ignoreTag = false;

			for (int j = 0; j < style.length; j++) {
				if (style[j] instanceof StyleSpan) {
					int s = ((StyleSpan) style[j]).getStyle();

					if ((s & Typeface.BOLD) != 0) {
						span.isBold = true;
						needSpanStyle = true;
					}

					if ((s & Typeface.ITALIC) != 0) {
						span.isItalic = true;
						needSpanStyle = true;
					}

				} else if (style[j] instanceof ForegroundColorSpan) {
					span.isSetColor = true;
					span.fontColor = ((ForegroundColorSpan) style[j]).getForegroundColor();
					needSpanStyle = true;

				} else if (style[j] instanceof AbsoluteSizeSpan) {
					span.isSetSize = true;
					span.fontSize = ((AbsoluteSizeSpan) style[j]).getSize();
					needSpanStyle = true;

				} else if (style[j] instanceof ZyEmotImgSpan) { // image emotion
					ignoreTag = true;

					// The emotion's source string goes between the tags without escaping.
					parserInfo.contentBuilder.append("<" + ZyEditorTagHandler.TAG_EMOT + ">");
					parserInfo.contentBuilder.append(((ZyEmotImgSpan) style[j]).getSource());
					parserInfo.contentBuilder.append("</" + ZyEditorTagHandler.TAG_EMOT + ">");

				} else if (style[j] instanceof ZyEmotCharSpan) { // char emotion
					ignoreTag = true;

					parserInfo.contentBuilder.append("<" + ZyEditorTagHandler.TAG_EMOT + ">");
					parserInfo.contentBuilder.append(((ZyEmotCharSpan) style[j]).getSource());
					parserInfo.contentBuilder.append("</" + ZyEditorTagHandler.TAG_EMOT + ">");

				} else if (style[j] instanceof ZyBookSpan) {
					ignoreTag = true;

					// Only a positive index writes a tag; ZyEditorTagHandler.parseBookSpan
					// subtracts one when reading it back, so indices start at one.
					int index = parserInfo.addBook((ZyBookSpan) style[j]);
					if (index > 0) {
						parserInfo.contentBuilder.append("<" + ZyEditorTagHandler.TAG_BOOK + ">");
						parserInfo.contentBuilder.append(ZyEditorTagHandler.CONTENT_BOOK_PRE);
						parserInfo.contentBuilder.append(index);
						parserInfo.contentBuilder.append(ZyEditorTagHandler.CONTENT_IMG_AFTER);
						parserInfo.contentBuilder.append("</" + ZyEditorTagHandler.TAG_BOOK + ">");
					}

				} else if (style[j] instanceof ZyImgSpan) {
					ignoreTag = true;

					// Image indices are read back through picList by
					// ZyEditorTagHandler.parseImgSpan.
					int index = parserInfo.addImg((ZyImgSpan) style[j]);
					if (index > 0) {
						parserInfo.contentBuilder.append("<" + ZyEditorTagHandler.TAG_IMG + ">");
						parserInfo.contentBuilder.append(ZyEditorTagHandler.CONTENT_IMG_PRE);
						parserInfo.contentBuilder.append(index);
						parserInfo.contentBuilder.append(ZyEditorTagHandler.CONTENT_IMG_AFTER);
						parserInfo.contentBuilder.append("</" + ZyEditorTagHandler.TAG_IMG + ">");
					}
				}
			}

			/**
			 *  Emotion, book and image runs are written as their own tags only; the plain text of the run is skipped.
			 */
			if (!ignoreTag) {
				String styleHeader = "<span style=\"";
				if (needSpanStyle) {
					parserInfo.contentBuilder.append(styleHeader);

					StringBuilder spanSB = new StringBuilder();

					if (span.isBold) {
						spanSB.append(ZyEditorTagHandler.STYLE_KEY_BOLD);
						spanSB.append(":");
						spanSB.append(ZyEditorTagHandler.STYLE_VALUE_BOLD);
						spanSB.append(";");
					}

					if (span.isItalic) {
						spanSB.append(ZyEditorTagHandler.STYLE_KEY_ITALIC);
						spanSB.append(":");
						spanSB.append(ZyEditorTagHandler.STYLE_VALUE_ITALIC);
						spanSB.append(";");
					}

					if (span.isSetColor) {
						// Adding 0x1000000 to an opaque ARGB colour carries its 0xFF alpha byte
						// out of the int, leaving only RGB: 0xFFFF0000 gives ff0000, and opaque
						// black 0xFF000000 gives 0, which the loop pads to 000000.
						String method = Integer.toHexString(span.fontColor + 0x1000000);
						while (method.length() < 6) {
							method = "0" + method;
						}

						spanSB.append(ZyEditorTagHandler.STYLE_KEY_COLOR);
						spanSB.append(":");
						spanSB.append("#");
						spanSB.append(method);
						spanSB.append(";");
					}

					if (span.isSetSize) {
						String method = Integer.toHexString(span.fontColor + 0x1000000);

						while (method.length() < 6) {
							method = "0" + method;
						}

						spanSB.append(ZyEditorTagHandler.STYLE_KEY_SIZE);
						spanSB.append(":");
						spanSB.append(span.fontSize);
						spanSB.append("px;");
					}

					String spanString = spanSB.toString();
					parserInfo.contentBuilder.append(
							spanString.substring(0, spanString.length() - 1));
					parserInfo.contentBuilder.append("\">");
				}

				// Styled text goes between the span tags; unstyled runs are written bare.
				appendEscaped(parserInfo.contentBuilder, text, i, next);

				if (needSpanStyle) {
					parserInfo.contentBuilder.append("</span>");
				}
			}
		}

		// The newlines counted by appendLines follow the run, one br each, even when the run
		// itself is empty, as for a line made only of newlines.
		for (int i = 0; i < newLineNum; i++) {
			parserInfo.contentBuilder.append("<br>");
		}
	}

	/**
	 * Only '<', '&' and '>' are escaped; every other character, quotes included, is copied as it
	 * is.
	 */
	public static void appendEscaped(StringBuilder out, CharSequence text, int begin, int end) {
		for (int i = begin; i < end; i++) {
			char c = text.charAt(i);

			// 60 and 62 are '<' and '>', and ZyEditorTagHandler.characters turns exactly
			// these two back. 38 is '&', escaped so the parser keeps it as literal text.
			if (c == 60) {
				out.append("&lt;");
			} else if (c == 38) {
				out.append("&amp;");
			} else if (c == 62) {
				out.append("&gt;");
			} else {
				out.append(c);
			}
		}
	}

}
