// Stand-in for the native reading engine, whose library is not part of the project and can't be
// had. It holds a TextBook (plain text of a TXT or EPUB), cuts its chapters into pages for the
// page size, margins, font and spacing it is given (measuring with android.graphics.Paint),
// draws a page's lines plainly onto a Canvas, finds the character under a point and the line
// rectangles of a text range, and answers page turns, sentences, search hits and the
// highlights recorded by position from that text. No typesetting beyond plain lines: no
// images, styles, hyphenation, vertical text or two-page spreads.
package com.torbedor.iReader.JNI.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextEngine {

	/** A place in the book: chapter index and character offset in the chapter's text. */
	public static class Pos implements Comparable<Pos> {
		public final int chapter;
		public final int offset;

		public Pos(int chapter, int offset) {
			this.chapter = chapter;
			this.offset = offset;
		}

		@Override
		public int compareTo(Pos o) {
			return chapter != o.chapter ? Integer.compare(chapter, o.chapter) : Integer.compare(offset, o.offset);
		}

		/** The text form handed out as a position: "chapter,offset". */
		@Override
		public String toString() {
			return chapter + "," + offset;
		}

		/** Null for text that is not a position made by toString. */
		public static Pos parse(String s) {
			if (s == null) {
				return null;
			}
			int comma = s.indexOf(',');
			if (comma <= 0) {
				return null;
			}
			try {
				int c = Integer.parseInt(s.substring(0, comma).trim());
				int o = Integer.parseInt(s.substring(comma + 1).trim());
				return c < 0 || o < 0 ? null : new Pos(c, o);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/** A highlight recorded by its id, type and the range it covers (end exclusive). */
	public static class Mark {
		public long id;
		public int type;
		public Pos start;
		public Pos end;

		public Mark(long id, int type, Pos start, Pos end) {
			this.id = id;
			this.type = type;
			this.start = start;
			this.end = end;
		}
	}

	/** One laid-out line: chapter offsets [start, end), where it is drawn and its box. */
	public static class Line {
		public int start;
		public int end;
		public float x;
		public float baseline;
		public float top;
		public float bottom;
	}

	public TextBook book;

	// Layout input.
	public int pageWidth;
	public int pageHeight;
	public int areaLeft;
	public int areaTop;
	public int areaRight;
	public int areaBottom;
	public float lineSpace = 0.3f;
	public float sectSpace = 0.5f;
	public boolean indent = true;
	public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/** Page start offsets of each chapter, null until the chapter is laid out. */
	private int[][] pageStarts;
	/** Raised on every layout change, so a running division of the whole book can see it. */
	private volatile int layoutVersion;

	public int curChapter;
	public int curPage;
	/** Offset the current page starts at, kept for while the page size is not known. */
	private int anchor;

	public final List<Mark> marks = new ArrayList<>();

	public TextEngine() {
		paint.setTextSize(40);
		paint.setColor(0xff000000);
	}

	// ---- book ----

	public void open(String path) throws IOException {
		book = TextBook.load(path);
		pageStarts = new int[book.chapters.size()][];
		curChapter = 0;
		curPage = 0;
		anchor = 0;
		marks.clear();
	}

	public void append(String path) throws IOException {
		book.append(path);
		int[][] old = pageStarts;
		pageStarts = new int[book.chapters.size()][];
		System.arraycopy(old, 0, pageStarts, 0, Math.min(old.length, pageStarts.length));
	}

	public boolean isOpen() {
		return book != null;
	}

	public void close() {
		book = null;
		pageStarts = null;
		marks.clear();
	}

	public int chapterCount() {
		return book == null ? 0 : book.chapters.size();
	}

	public String chapterTitle(int chapter) {
		return validChapter(chapter) ? book.chapters.get(chapter).title : null;
	}

	public String chapterText(int chapter) {
		return validChapter(chapter) ? book.chapters.get(chapter).text : "";
	}

	public int chapterLevel(int chapter) {
		return validChapter(chapter) ? book.chapters.get(chapter).level : 1;
	}

	public boolean validChapter(int chapter) {
		return book != null && chapter >= 0 && chapter < book.chapters.size();
	}

	/** Characters in the chapters before this one. */
	public long charsBefore(int chapter) {
		long n = 0;
		for (int i = 0; i < chapter && i < chapterCount(); i++) {
			n += book.chapters.get(i).text.length();
		}
		return n;
	}

	public long totalChars() {
		return charsBefore(chapterCount());
	}

	/** Position inside the book for a share of its characters (0..1). */
	public Pos posAtPercent(float percent) {
		long total = totalChars();
		long target = (long) (Math.max(0f, Math.min(1f, percent)) * total);
		long seen = 0;
		for (int i = 0; i < chapterCount(); i++) {
			int len = book.chapters.get(i).text.length();
			if (target < seen + len || i == chapterCount() - 1) {
				return new Pos(i, (int) Math.max(0, Math.min(len, target - seen)));
			}
			seen += len;
		}
		return new Pos(0, 0);
	}

	public float percentOf(Pos pos) {
		long total = totalChars();
		if (total <= 0 || pos == null) {
			return 0f;
		}
		return Math.min(1f, (charsBefore(pos.chapter) + pos.offset) / (float) total);
	}

	/** pos with its chapter and offset brought into the book's bounds. */
	public Pos clamp(Pos pos) {
		if (chapterCount() == 0) {
			return new Pos(0, 0);
		}
		int c = Math.max(0, Math.min(chapterCount() - 1, pos.chapter));
		int o = Math.max(0, Math.min(chapterText(c).length(), c == pos.chapter ? pos.offset : 0));
		return new Pos(c, o);
	}

	// ---- layout ----

	public void setPageSize(int width, int height) {
		pageWidth = width;
		pageHeight = height;
		relayout();
	}

	/** Insets of the text area from the page edges. */
	public void setTextArea(int left, int top, int right, int bottom) {
		areaLeft = left;
		areaTop = top;
		areaRight = right;
		areaBottom = bottom;
		relayout();
	}

	public void setFont(float sizePx, Typeface typeface) {
		if (sizePx > 0) {
			paint.setTextSize(sizePx);
		}
		paint.setTypeface(typeface);
		relayout();
	}

	/** Extra space between lines and after paragraphs, as shares of the font size. */
	public void setSpacing(float line, float sect) {
		lineSpace = Math.max(0f, line);
		sectSpace = Math.max(0f, sect);
		relayout();
	}

	public void setIndent(boolean indent) {
		this.indent = indent;
		relayout();
	}

	/** Drops all page breaks; the current page is found again from the offset it started at. */
	public synchronized void relayout() {
		int[] starts = pageStarts != null && validChapter(curChapter) ? pageStarts[curChapter] : null;
		int offset = starts != null ? starts[Math.max(0, Math.min(starts.length - 1, curPage))] : anchor;
		layoutVersion++;
		if (pageStarts != null) {
			pageStarts = new int[pageStarts.length][];
		}
		anchor = offset;
		curPage = laidOut() ? pageOf(curChapter, offset) : 0;
	}

	/** Whether a book is open and the page size is known, so pages can be laid out. */
	public boolean laidOut() {
		return book != null && pageWidth > 0 && pageHeight > 0;
	}

	public int layoutVersion() {
		return layoutVersion;
	}

	private float textWidth() {
		return Math.max(1, pageWidth - areaLeft - areaRight);
	}

	private float textHeight() {
		return Math.max(1, pageHeight - areaTop - areaBottom);
	}

	private float lineHeight() {
		return paint.getFontSpacing() + paint.getTextSize() * lineSpace;
	}

	private float indentWidth() {
		return indent ? paint.getTextSize() * 2 : 0;
	}

	/**
	 * Lays out lines from offset from until the page is full (or the chapter ends). Coordinates
	 * are page coordinates.
	 */
	public List<Line> layoutFrom(int chapter, int from) {
		List<Line> lines = new ArrayList<>();
		String text = chapterText(chapter);
		float y = 0;
		float height = textHeight();
		float lh = lineHeight();
		Paint.FontMetrics fm = paint.getFontMetrics();
		int pos = from;
		while (pos < text.length()) {
			if (text.charAt(pos) == '\n') {
				pos++;
				y += paint.getTextSize() * sectSpace;
				continue;
			}
			boolean paraStart = pos == 0 || text.charAt(pos - 1) == '\n';
			float ind = paraStart ? indentWidth() : 0;
			int paraEnd = text.indexOf('\n', pos);
			if (paraEnd < 0) {
				paraEnd = text.length();
			}
			if (!lines.isEmpty() && y + lh > height) {
				break;
			}
			int n = breakLine(text, pos, paraEnd, textWidth() - ind);
			Line line = new Line();
			line.start = pos;
			line.end = pos + n;
			line.x = areaLeft + ind;
			line.top = areaTop + y;
			line.baseline = line.top - fm.ascent;
			line.bottom = line.top + paint.getFontSpacing();
			lines.add(line);
			y += lh;
			pos += n;
		}
		return lines;
	}

	/** Characters from start (before end) that fit in width; at least one. */
	private int breakLine(String text, int start, int end, float width) {
		int n = paint.breakText(text, start, end, true, width, null);
		return Math.max(1, Math.min(n, end - start));
	}

	/**
	 * Page start offsets of a chapter; lays the chapter out on first use. Until the page size is
	 * known a chapter counts as one page.
	 */
	public synchronized int[] pages(int chapter) {
		if (!validChapter(chapter) || !laidOut()) {
			return new int[] {0};
		}
		if (pageStarts[chapter] == null) {
			pageStarts[chapter] = divide(chapter);
		}
		return pageStarts[chapter];
	}

	private int[] divide(int chapter) {
		String text = chapterText(chapter);
		List<Integer> starts = new ArrayList<>();
		int pos = 0;
		do {
			starts.add(pos);
			List<Line> lines = layoutFrom(chapter, pos);
			if (lines.isEmpty()) {
				break;
			}
			pos = lines.get(lines.size() - 1).end;
			while (pos < text.length() && text.charAt(pos) == '\n') {
				pos++;
			}
		} while (pos < text.length());
		int[] result = new int[starts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = starts.get(i);
		}
		return result;
	}

	/**
	 * Lays out every chapter not laid out yet. Stops early (returning false) when the layout
	 * changes meanwhile. progress gets 0..100 after each chapter, when not null.
	 */
	public boolean divideAll(Progress progress) {
		int version = layoutVersion;
		int count = chapterCount();
		for (int i = 0; i < count; i++) {
			if (version != layoutVersion || book == null) {
				return false;
			}
			pages(i);
			if (progress != null) {
				progress.onProgress((i + 1) * 100 / count);
			}
		}
		return version == layoutVersion;
	}

	public interface Progress {
		void onProgress(int percent);
	}

	public synchronized boolean isDivided() {
		if (pageStarts == null) {
			return false;
		}
		for (int[] starts : pageStarts) {
			if (starts == null) {
				return false;
			}
		}
		return true;
	}

	public int pageCount(int chapter) {
		return pages(chapter).length;
	}

	/** Page of the chapter that holds the offset. */
	public int pageOf(int chapter, int offset) {
		int[] starts = pages(chapter);
		int page = 0;
		for (int i = 0; i < starts.length; i++) {
			if (starts[i] <= offset) {
				page = i;
			}
		}
		return page;
	}

	public int pageStart(int chapter, int page) {
		int[] starts = pages(chapter);
		return starts[Math.max(0, Math.min(starts.length - 1, page))];
	}

	/** Offset just past the page's last character. */
	public int pageEnd(int chapter, int page) {
		int[] starts = pages(chapter);
		if (!laidOut()) {
			return chapterText(chapter).length();
		}
		return page + 1 < starts.length ? starts[page + 1] : chapterText(chapter).length();
	}

	/** Pages before the chapter, counted over the whole book (lays those chapters out). */
	public int pagesBefore(int chapter) {
		int n = 0;
		for (int i = 0; i < chapter && i < chapterCount(); i++) {
			n += pageCount(i);
		}
		return n;
	}

	public int totalPages() {
		return pagesBefore(chapterCount());
	}

	// ---- current page ----

	public int curOffset() {
		if (!laidOut() || !validChapter(curChapter)) {
			return anchor;
		}
		int[] starts = pages(curChapter);
		return starts[Math.max(0, Math.min(starts.length - 1, curPage))];
	}

	public Pos curPos() {
		return new Pos(curChapter, curOffset());
	}

	public Pos curEndPos() {
		return new Pos(curChapter, pageEnd(curChapter, curPage));
	}

	public void gotoPos(Pos pos) {
		Pos p = clamp(pos);
		curChapter = p.chapter;
		anchor = p.offset;
		curPage = laidOut() ? pageOf(p.chapter, p.offset) : 0;
	}

	public boolean hasNextPage() {
		return curPage + 1 < pageCount(curChapter) || curChapter + 1 < chapterCount();
	}

	public boolean hasPrevPage() {
		return curPage > 0 || curChapter > 0;
	}

	public boolean nextPage() {
		if (curPage + 1 < pageCount(curChapter)) {
			curPage++;
			return true;
		}
		if (curChapter + 1 < chapterCount()) {
			curChapter++;
			curPage = 0;
			anchor = 0;
			return true;
		}
		return false;
	}

	public boolean prevPage() {
		if (curPage > 0) {
			curPage--;
			return true;
		}
		if (curChapter > 0) {
			curChapter--;
			curPage = pageCount(curChapter) - 1;
			anchor = 0;
			return true;
		}
		return false;
	}

	public boolean inCurPage(Pos pos) {
		if (pos == null || pos.chapter != curChapter) {
			return false;
		}
		int start = pageStart(curChapter, curPage);
		int end = pageEnd(curChapter, curPage);
		return pos.offset >= start && (pos.offset < end || end == chapterText(curChapter).length() && pos.offset == end);
	}

	public String pageText() {
		return chapterText(curChapter).substring(curOffset(), pageEnd(curChapter, curPage));
	}

	// ---- drawing and hit testing ----

	public List<Line> curLines() {
		return layoutFrom(curChapter, curOffset());
	}

	/** Draws the current page's lines in the engine's paint. */
	public void drawPage(Canvas canvas) {
		String text = chapterText(curChapter);
		for (Line line : curLines()) {
			canvas.drawText(text, line.start, line.end, line.x, line.baseline, paint);
		}
	}

	/** Rectangles, one per line, covering [start, end) of the current chapter on this page. */
	public List<RectF> rangeRects(int start, int end) {
		List<RectF> rects = new ArrayList<>();
		String text = chapterText(curChapter);
		for (Line line : curLines()) {
			int s = Math.max(start, line.start);
			int e = Math.min(end, line.end);
			if (s >= e) {
				continue;
			}
			float left = line.x + paint.measureText(text, line.start, s);
			float right = line.x + paint.measureText(text, line.start, e);
			rects.add(new RectF(left, line.top, right, line.bottom));
		}
		return rects;
	}

	/** Rectangles of a mark or range given by positions, clipped to the current page. */
	public List<RectF> rangeRects(Pos start, Pos end) {
		if (start == null || end == null) {
			return new ArrayList<>();
		}
		int s = start.chapter < curChapter ? 0 : start.chapter > curChapter ? Integer.MAX_VALUE : start.offset;
		int e = end.chapter > curChapter ? Integer.MAX_VALUE : end.chapter < curChapter ? -1 : end.offset;
		return rangeRects(s, e);
	}

	/** Offset of the character at (x, y) on the current page, or -1 off the text. */
	public int charAt(float x, float y) {
		List<Line> lines = curLines();
		if (lines.isEmpty()) {
			return -1;
		}
		Line hit = null;
		for (Line line : lines) {
			if (y < line.top + lineHeight()) {
				hit = line;
				break;
			}
		}
		if (hit == null) {
			hit = lines.get(lines.size() - 1);
		}
		if (y < lines.get(0).top - lineHeight()) {
			return -1;
		}
		String text = chapterText(curChapter);
		float cx = hit.x;
		for (int i = hit.start; i < hit.end; i++) {
			float w = paint.measureText(text, i, i + 1);
			if (x < cx + w) {
				return i;
			}
			cx += w;
		}
		return hit.end - 1;
	}

	/**
	 * The start of text (paragraphs joined with '\n') that fits in height pixels when laid out
	 * at the page's text width; the last paragraph is cut at its last line that fits.
	 */
	public String fitText(String text, float height) {
		float y = 0;
		float lh = lineHeight();
		float width = textWidth();
		int pos = 0;
		while (pos < text.length()) {
			if (text.charAt(pos) == '\n') {
				pos++;
				y += paint.getTextSize() * sectSpace;
				continue;
			}
			boolean paraStart = pos == 0 || text.charAt(pos - 1) == '\n';
			int paraEnd = text.indexOf('\n', pos);
			if (paraEnd < 0) {
				paraEnd = text.length();
			}
			if (y + lh > height) {
				break;
			}
			pos += breakLine(text, pos, paraEnd, width - (paraStart ? indentWidth() : 0));
			y += lh;
		}
		return text.substring(0, pos);
	}

	// ---- sentences ----

	private static boolean endsSentence(char c) {
		return c == '\n' || c == '。' || c == '！' || c == '？' || c == '!' || c == '?' || c == '.' || c == '…' || c == '；' || c == ';';
	}

	/** Start of the sentence holding the offset. */
	public int sentenceStart(int chapter, int offset) {
		String text = chapterText(chapter);
		int i = Math.min(offset, text.length());
		while (i > 0 && !endsSentence(text.charAt(i - 1))) {
			i--;
		}
		while (i < text.length() && text.charAt(i) == '\n') {
			i++;
		}
		return i;
	}

	/** End (exclusive) of the sentence starting at start, closing quotes included. */
	public int sentenceEnd(int chapter, int start) {
		String text = chapterText(chapter);
		int i = start;
		while (i < text.length() && !endsSentence(text.charAt(i))) {
			i++;
		}
		if (i < text.length() && text.charAt(i) != '\n') {
			i++;
			while (i < text.length() && (text.charAt(i) == '”' || text.charAt(i) == '」' || text.charAt(i) == '"' || endsSentence(text.charAt(i)) && text.charAt(i) != '\n')) {
				i++;
			}
		}
		return i;
	}

	/** Start and end of the paragraph holding the offset. */
	public int[] paragraphAt(int chapter, int offset) {
		String text = chapterText(chapter);
		int s = text.lastIndexOf('\n', Math.max(0, Math.min(text.length(), offset) - 1));
		int e = text.indexOf('\n', offset);
		return new int[] {s < 0 ? 0 : s + 1, e < 0 ? text.length() : e};
	}

	/** Index of the paragraph holding the offset, counted from 0 in its chapter. */
	public int paragraphIndex(int chapter, int offset) {
		String text = chapterText(chapter);
		int n = 0;
		for (int i = 0; i < offset && i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				n++;
			}
		}
		return n;
	}

	// ---- search ----

	/** Next hit of key at or after from (forward) or before from (backward), -1 for none. */
	public int find(int chapter, String key, int from, boolean forward) {
		String text = chapterText(chapter);
		if (key == null || key.isEmpty()) {
			return -1;
		}
		if (forward) {
			return text.indexOf(key, Math.max(0, from));
		}
		return from <= 0 ? -1 : text.lastIndexOf(key, from - 1);
	}

	// ---- marks ----

	public Mark mark(long id) {
		for (Mark m : marks) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	public void addMark(Mark mark) {
		removeMark(mark.id);
		marks.add(mark);
	}

	public boolean removeMark(long id) {
		Mark m = mark(id);
		return m != null && marks.remove(m);
	}

	/** Marks of the type whose range meets [start, end). */
	public List<Mark> overlapping(Pos start, Pos end, int type) {
		List<Mark> result = new ArrayList<>();
		for (Mark m : marks) {
			if (m.type == type && m.start.compareTo(end) < 0 && start.compareTo(m.end) < 0) {
				result.add(m);
			}
		}
		return result;
	}

	/** Text between two positions, chapters joined with '\n'. */
	public String textBetween(Pos start, Pos end) {
		if (start == null || end == null || book == null || start.compareTo(end) >= 0) {
			return "";
		}
		Pos s = clamp(start);
		Pos e = clamp(end);
		StringBuilder sb = new StringBuilder();
		for (int c = s.chapter; c <= e.chapter; c++) {
			String text = chapterText(c);
			int from = c == s.chapter ? s.offset : 0;
			int to = c == e.chapter ? e.offset : text.length();
			if (from < to) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(text, from, to);
			}
		}
		return sb.toString();
	}
}
