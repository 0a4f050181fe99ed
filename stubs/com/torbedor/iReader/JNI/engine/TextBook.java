// Stand-in for the book parser of the native reading engine, whose library is not part of the
// project and can't be had. It reads the plain text of TXT and EPUB files and splits it into
// chapters: TXT by chapter-title lines (or by fixed-size parts when there are none), EPUB by the
// spine's XHTML files with their tags stripped. It reads nothing else (no images, no styles, no
// DRM or store formats).
package com.torbedor.iReader.JNI.engine;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TextBook {

	public static final int FORMAT_TXT = 1;
	public static final int FORMAT_EPUB = 2;

	/** Size of the parts a TXT without chapter titles is cut into, in characters. */
	public static final int PART_SIZE = 8000;

	private static final Pattern TITLE_LINE = Pattern.compile(
			"^(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇].{0,30}"
					+ "|(Chapter|CHAPTER)\\s+[0-9IVXLC]+.{0,40}"
					+ "|序章|序言|序|楔子|引子|前言|尾声|后记|番外.{0,20})$");

	public static class Chapter {
		public String title;
		/** Paragraphs joined with '\n', each without leading or trailing blanks. */
		public String text;
		public int level = 1;

		public Chapter(String title, String text) {
			this.title = title;
			this.text = text;
		}
	}

	public String path;
	public int format;
	public String title;
	public String author;
	public List<Chapter> chapters = new ArrayList<>();

	/**
	 * Reads the whole book. Throws IOException when the file can't be read (for an EPUB also when
	 * its package file is missing or it holds no text), or IllegalArgumentException when it is
	 * neither TXT nor EPUB.
	 */
	public static TextBook load(String path) throws IOException {
		TextBook book = new TextBook();
		book.path = path;
		book.format = formatOf(path);
		File file = new File(path);
		if (!file.isFile()) {
			throw new IOException("no such file: " + path);
		}
		if (book.format == FORMAT_EPUB) {
			book.loadEpub(file, true);
		} else if (book.format == FORMAT_TXT) {
			book.title = baseName(file);
			book.chapters = splitText(decode(readAll(new FileInputStream(file))), book.title);
		} else {
			throw new IllegalArgumentException("not a TXT or EPUB file: " + path);
		}
		return book;
	}

	/**
	 * Title and author only: for a TXT the file name and null, for an EPUB its metadata. Null
	 * when the file is missing or of another format.
	 */
	public static TextBook loadInfo(String path) {
		try {
			File file = new File(path);
			if (!file.isFile()) {
				return null;
			}
			TextBook book = new TextBook();
			book.path = path;
			book.format = formatOf(path);
			if (book.format == FORMAT_EPUB) {
				book.loadEpub(file, false);
			} else if (book.format == FORMAT_TXT) {
				book.title = baseName(file);
			} else {
				return null;
			}
			return book;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds the chapters of another TXT, XHTML or EPUB file at the end of the book.
	 */
	public int append(String file) throws IOException {
		List<Chapter> added;
		int fmt = formatOf(file);
		if (fmt == FORMAT_EPUB) {
			TextBook other = load(file);
			added = other.chapters;
		} else if (file.toLowerCase(Locale.ROOT).matches(".*\\.x?html?$")) {
			String html = decode(readAll(new FileInputStream(file)));
			String name = htmlTitle(html);
			added = new ArrayList<>();
			added.add(new Chapter(name == null ? baseName(new File(file)) : name, htmlToText(html)));
		} else {
			added = splitText(decode(readAll(new FileInputStream(file))), baseName(new File(file)));
		}
		chapters.addAll(added);
		return added.size();
	}

	/**
	 * Writes an EPUB's cover image to outPath. False for books without one and for TXT.
	 */
	public static boolean extractCover(String path, String outPath) {
		if (formatOf(path) != FORMAT_EPUB) {
			return false;
		}
		try (ZipFile zip = new ZipFile(path)) {
			String opfPath = opfPath(zip);
			if (opfPath == null) {
				return false;
			}
			Opf opf = parseOpf(readEntry(zip, opfPath));
			String href = opf.coverHref();
			if (href == null) {
				return false;
			}
			ZipEntry entry = zip.getEntry(resolve(opfPath, href));
			if (entry == null) {
				return false;
			}
			File out = new File(outPath);
			if (out.getParentFile() != null) {
				out.getParentFile().mkdirs();
			}
			try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static int formatOf(String path) {
		String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".epub")) {
			return FORMAT_EPUB;
		}
		if (lower.endsWith(".txt")) {
			return FORMAT_TXT;
		}
		return 0;
	}

	// ---- TXT ----

	/**
	 * Splits plain text into chapters at title lines. Text before the first title becomes a
	 * chapter named after the book. Without at least two titles the text is cut into parts of
	 * about PART_SIZE characters at paragraph ends, each named by its first line.
	 */
	public static List<Chapter> splitText(String raw, String bookTitle) {
		List<String> paras = paragraphs(raw);
		List<Chapter> result = new ArrayList<>();
		int titles = 0;
		for (String p : paras) {
			if (p.length() <= 40 && TITLE_LINE.matcher(p).matches()) {
				titles++;
			}
		}
		if (titles >= 2) {
			StringBuilder sb = new StringBuilder();
			String name = bookTitle;
			for (String p : paras) {
				if (p.length() <= 40 && TITLE_LINE.matcher(p).matches()) {
					if (sb.length() > 0) {
						result.add(new Chapter(name, sb.toString()));
					}
					sb.setLength(0);
					name = p;
				}
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(p);
			}
			if (sb.length() > 0) {
				result.add(new Chapter(name, sb.toString()));
			}
		} else {
			StringBuilder sb = new StringBuilder();
			for (String p : paras) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(p);
				if (sb.length() >= PART_SIZE) {
					result.add(new Chapter(firstLine(sb), sb.toString()));
					sb.setLength(0);
				}
			}
			if (sb.length() > 0 || result.isEmpty()) {
				result.add(new Chapter(sb.length() > 0 ? firstLine(sb) : bookTitle, sb.toString()));
			}
		}
		return result;
	}

	private static String firstLine(CharSequence text) {
		String s = text.toString();
		int nl = s.indexOf('\n');
		String line = nl < 0 ? s : s.substring(0, nl);
		return line.length() > 20 ? line.substring(0, 20) : line;
	}

	/** Lines of the text with blanks (also U+3000) trimmed, empty lines dropped. */
	public static List<String> paragraphs(String raw) {
		List<String> result = new ArrayList<>();
		for (String line : raw.split("\r\n|\r|\n")) {
			String p = trim(line);
			if (p.length() > 0) {
				result.add(p);
			}
		}
		return result;
	}

	private static String trim(String s) {
		int start = 0;
		int end = s.length();
		while (start < end && isBlank(s.charAt(start))) {
			start++;
		}
		while (end > start && isBlank(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(start, end);
	}

	private static boolean isBlank(char c) {
		return Character.isWhitespace(c) || c == '\u3000' || c == '\u00a0' || c == '\ufeff';
	}

	/**
	 * Text from bytes: a BOM picks UTF-8 or UTF-16, otherwise UTF-8 when the bytes are valid
	 * UTF-8 and GB18030 when not.
	 */
	public static String decode(byte[] data) {
		if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
			return new String(data, 3, data.length - 3, Charset.forName("UTF-8"));
		}
		if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
			return new String(data, 2, data.length - 2, Charset.forName("UTF-16LE"));
		}
		if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
			return new String(data, 2, data.length - 2, Charset.forName("UTF-16BE"));
		}
		try {
			return Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, Charset.forName("GB18030"));
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String baseName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	// ---- EPUB ----

	private static class Opf {
		String title;
		String author;
		String coverId;
		String tocId;
		Map<String, String> hrefs = new HashMap<>();
		Map<String, String> properties = new HashMap<>();
		List<String> spine = new ArrayList<>();

		String coverHref() {
			for (Map.Entry<String, String> e : properties.entrySet()) {
				if (e.getValue() != null && e.getValue().contains("cover-image")) {
					return hrefs.get(e.getKey());
				}
			}
			return coverId == null ? null : hrefs.get(coverId);
		}
	}

	private void loadEpub(File file, boolean withText) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			String opfPath = opfPath(zip);
			String opfXml = opfPath == null ? null : readEntry(zip, opfPath);
			if (opfPath == null || withText && opfXml == null) {
				throw new IOException("EPUB without a package file: " + file);
			}
			Opf opf = parseOpf(opfXml);
			title = opf.title != null ? opf.title : baseName(file);
			author = opf.author;
			if (!withText) {
				return;
			}
			Map<String, String> tocTitles = new HashMap<>();
			String tocHref = opf.tocId == null ? null : opf.hrefs.get(opf.tocId);
			if (tocHref != null) {
				String ncxPath = resolve(opfPath, tocHref);
				String ncx = readEntry(zip, ncxPath);
				if (ncx != null) {
					readNcx(ncx, ncxPath, tocTitles);
				}
			}
			for (String id : opf.spine) {
				String href = opf.hrefs.get(id);
				if (href == null) {
					continue;
				}
				String itemPath = resolve(opfPath, href);
				String html = readEntry(zip, itemPath);
				if (html == null) {
					continue;
				}
				String text = htmlToText(html);
				String name = tocTitles.get(itemPath);
				if (name == null) {
					name = htmlTitle(html);
				}
				if (name == null) {
					name = firstLine(text);
				}
				chapters.add(new Chapter(name, text));
			}
			int textLength = 0;
			for (Chapter chapter : chapters) {
				textLength += chapter.text.length();
			}
			if (textLength == 0) {
				throw new IOException("EPUB without text: " + file);
			}
		}
	}

	private static String opfPath(ZipFile zip) throws IOException {
		String container = readEntry(zip, "META-INF/container.xml");
		if (container != null) {
			Matcher m = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(container);
			if (m.find()) {
				return m.group(1);
			}
		}
		java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry e = entries.nextElement();
			if (e.getName().toLowerCase(Locale.ROOT).endsWith(".opf")) {
				return e.getName();
			}
		}
		return null;
	}

	private static Opf parseOpf(String xml) throws IOException {
		Opf opf = new Opf();
		if (xml == null) {
			return opf;
		}
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(xml));
			int type;
			while ((type = p.next()) != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = localName(p.getName());
				if ("title".equals(name) && opf.title == null) {
					opf.title = trim(p.nextText());
				} else if ("creator".equals(name) && opf.author == null) {
					opf.author = trim(p.nextText());
				} else if ("meta".equals(name) && "cover".equals(attr(p, "name"))) {
					opf.coverId = attr(p, "content");
				} else if ("item".equals(name)) {
					String id = attr(p, "id");
					opf.hrefs.put(id, decodeHref(attr(p, "href")));
					opf.properties.put(id, attr(p, "properties"));
				} else if ("spine".equals(name)) {
					opf.tocId = attr(p, "toc");
				} else if ("itemref".equals(name)) {
					opf.spine.add(attr(p, "idref"));
				}
			}
		} catch (Exception e) {
			throw new IOException("bad EPUB package file", e);
		}
		return opf;
	}

	private static void readNcx(String xml, String ncxPath, Map<String, String> titles) {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(xml));
			String label = null;
			int type;
			while ((type = p.next()) != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = localName(p.getName());
				if ("text".equals(name)) {
					label = trim(p.nextText());
				} else if ("content".equals(name) && label != null) {
					String src = decodeHref(attr(p, "src"));
					int hash = src.indexOf('#');
					String key = resolve(ncxPath, hash < 0 ? src : src.substring(0, hash));
					if (!titles.containsKey(key)) {
						titles.put(key, label);
					}
					label = null;
				}
			}
		} catch (Exception e) {
			// A broken table of contents leaves the chapters named by their own titles.
		}
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return (colon < 0 ? name : name.substring(colon + 1)).toLowerCase(Locale.ROOT);
	}

	private static String attr(XmlPullParser p, String name) {
		for (int i = 0; i < p.getAttributeCount(); i++) {
			if (name.equals(localName(p.getAttributeName(i)))) {
				return p.getAttributeValue(i);
			}
		}
		return null;
	}

	private static String decodeHref(String href) {
		if (href == null) {
			return "";
		}
		try {
			return java.net.URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return href;
		}
	}

	/** Path of href relative to the folder of base, with "." and ".." resolved. */
	private static String resolve(String base, String href) {
		int slash = base.lastIndexOf('/');
		String dir = slash < 0 ? "" : base.substring(0, slash + 1);
		List<String> parts = new ArrayList<>();
		for (String part : (dir + href).split("/")) {
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	private static String readEntry(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			return null;
		}
		return decode(readAll(zip.getInputStream(entry)));
	}

	private static String htmlTitle(String html) {
		Matcher m = Pattern.compile("<h[1-3][^>]*>(.*?)</h[1-3]>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		if (!m.find()) {
			m = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
			if (!m.find()) {
				return null;
			}
		}
		String t = trim(unescape(m.group(1).replaceAll("<[^>]*>", "")).replaceAll("\\s+", " "));
		return t.isEmpty() ? null : t;
	}

	/**
	 * Plain text of an XHTML document: head, scripts and styles dropped, block elements ending
	 * paragraphs, other tags removed, entities decoded.
	 */
	public static String htmlToText(String html) {
		String s = html.replaceAll("(?is)<head[^>]*>.*?</head>", "")
				.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
				.replaceAll("(?s)<!--.*?-->", "")
				.replaceAll("\\s+", " ")
				.replaceAll("(?i)<(br|p|div|h[1-6]|li|tr|blockquote|section|article|dd|dt|pre)\\b[^>]*>", "\n")
				.replaceAll("(?i)</(p|div|h[1-6]|li|tr|blockquote|section|article|dd|dt|pre)>", "\n")
				.replaceAll("<[^>]*>", "");
		StringBuilder sb = new StringBuilder();
		for (String p : paragraphs(unescape(s))) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(p);
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			} else if (e.startsWith("#")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			} else if (e.equals("amp")) {
				r = "&";
			} else if (e.equals("lt")) {
				r = "<";
			} else if (e.equals("gt")) {
				r = ">";
			} else if (e.equals("quot")) {
				r = "\"";
			} else if (e.equals("apos")) {
				r = "'";
			} else {
				r = " ";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
