/*
 * Keeps a registry of font files keyed by lower-case font names, plus aliases beginning with ZY-
 * that point at those names, and turns a requested name into an Android Typeface. refreshFonts
 * clears the registry, walks a font directory and its subfolders, adds the system paths that exist
 * and then calls mapZYFonts so each alias picks up its target's file; addNewFont adds one file and
 * remaps. getTypeFace resolves a name through the file map and a cache of at most ten typefaces,
 * falling back to built-in families or the reading-settings font. Lookups only find files after
 * refreshFonts or addNewFont has filled the shared instance.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;
import android.os.Environment;

import com.torbedor.iReader.JNI.graphics.ITypefaceManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

import font.FontNameCodec;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TypefaceManager implements ITypefaceManager
{

	/**
	 * Lower-case alias to lower-case font name; nothing here clears it, so the first mapping
	 * stored for an alias survives refreshFonts and releaseFonts.
	 */
	public HashMap<String, String> mFontNameMap = new HashMap<String, String>();

	/**
	 * An alias key holds the same File object as its target name, so both share one cache entry in
	 * getTypeFace.
	 */
	public HashMap<String, File> mFontFileMap = new HashMap<String, File>();

	/**
	 * addNewFont appends without checking, so a name can appear more than once.
	 */
	public ArrayList<String> mFontList = new ArrayList<String>();

	public ArrayList<TypefaceItem> mTypefaceBuff = new ArrayList<TypefaceItem>();

	public static final int TYPEFACE_MAX_CACHE = 10;

	public FontNameCodec mCurFont = new FontNameCodec();

	public final static TypefaceManager mInstance = new TypefaceManager();

	public static final String[][] FONT_NAME_MAP = {
			{ "ZY-HEITI", "\u65b9\u6b63\u60a0\u9ed1" },
			{ "ZY-FANGSONG", "\u65b9\u6b63\u4eff\u5b8b" },

			{ "ZY-XIHEITI", "\u65b9\u6b63\u60a0\u9ed1 509R" }, 
			{ "ZY-KAITI", "\u65b9\u6b63\u65b0\u6977\u4f53"}, 
			{ "ZY-SONGTI", "\u65b9\u6b63\u65b0\u4e66\u5b8b" }, 
			{ "ZY-XIAOBIAOSONG", "\u65b9\u6b63\u5c0f\u6807\u5b8b" }, 
			{ "ZY-ZW-SONGTI", "\u65b9\u6b63\u65b0\u4e66\u5b8b" }, 
			{ "ZY-ZW-HEITI", "\u65b9\u6b63\u60a0\u9ed1" }, 
			{ "ZY-LIBIAN", "\u65b9\u6b63\u96b6\u53d8" }, 
			
			{ "ZY-SERIF", "Noto Serif" },
			{ "ZY-CODE", "Inconsolata" },
			{ "ZY-SYMBOL", "Noto Serif" },
			{ "ZY-HANDWRITTEN", "Niconne" },
			{ "ZY-SANSSERIF-B", "Quattrocento Sans" },
			{ "ZY-SANSSERIF", "Questrial" },
	};

	/**
	 * refreshFonts registers an entry only if its file exists on the device.
	 */
	public static final String[][] SYSTEM_FONT_NAME_MAP = {
		{ "ZY-SYSTEM", "/system/fonts/DroidSansFallback.ttf" }, 
		{ "ZY-CODE", "/system/fonts/DroidSans.ttf"},
		{ "ZY-SERIF", "/system/fonts/DroidSans.ttf"},
		{ "ZY-SYMBOL", "/system/fonts/DroidSans.ttf"}
	};
	

	/**
	 * 
	 * Returns refer of TypefaceManager
	 * 
	 */
	public static TypefaceManager getInstance()
	{
		return mInstance;
	}

	private void mapFont(String zyName, String zyA)
	{
		// Example: ZY-CODE becomes zy-code and its target is lower-cased too; if the target has a
		// registered file, zy-code is pointed at that same File, replacing a system path stored
		// for zy-code earlier.
		String tempA = zyA.toLowerCase();
		String tempZyA = zyName.toLowerCase();
		// Only the first name mapping for an alias is kept, while the file entry below is
		// refreshed on every call.
		if (!mFontNameMap.containsKey(tempZyA))
			mFontNameMap.put(tempZyA, tempA);
		File fontFile = mFontFileMap.get(tempA);
		if (fontFile != null)
			mFontFileMap.put(tempZyA, fontFile);
	}

	/**
	 * 
	 * Maps the ZY font aliases to their font names and files
	 * 
	 * 
	 */
	private void mapZYFonts()
	{
		for (int i = 0; i < FONT_NAME_MAP.length; i++)
			mapFont(FONT_NAME_MAP[i][0], FONT_NAME_MAP[i][1]);
	}

	/**
	 * 
	 * Registers a font file and maps the ZY font aliases again
	 * 
	 * 
	 */
	public void addNewFont(String file)
	{
		try
		{
			// A null decoded name leaves the file unregistered.
			String fontName = mCurFont.decodeName(file);
			if (fontName == null)
				return;

			String tempA = fontName.toLowerCase();
			mFontFileMap.put(tempA, new File(file));
			mFontList.add(tempA);
			mapZYFonts();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Replaces ZY font aliases with their mapped font names, unknown ones with ""
	 * 
	 * 
	 */
	public void fixZYFontName(String[] zyFonts)
	{
		if (zyFonts == null)
			return;
		int length = zyFonts.length;
		for (int i = 0; i < length; i++)
		{
			String temp = zyFonts[i];
			// Null entries stay as they are; every other entry is rewritten in place, and an
			// unmapped name becomes an empty string.
			if (temp != null)
			{
				String haName = temp.toLowerCase();
				if (mFontNameMap.containsKey(haName))
					zyFonts[i] = mFontNameMap.get(haName);
				else
					zyFonts[i] = "";
			}
		}
	}

	/**
	 * 
	 * get the names of the available fonts
	 * 
	 */
	public List<String> getFontList()
	{
		return mFontList;
	}

	/**
	 * 
	 * retrieve the typeface of a font
	 * 
	 * @param getHaFontName font title
	 * @param fontType font style
	 */
	@Override
	public Typeface getTypeFace(String getHaFontName, int fontType)
	{
		if (getHaFontName == null)
			return Typeface.defaultFromStyle(fontType);
		Typeface tf = null;
		File file = mFontFileMap.get(getHaFontName);
		if (file != null)
		{
			// Entries match by File identity, not path, so files registered again by refreshFonts
			// get new File objects and miss older entries.
			for (int j = 0; j < mTypefaceBuff.size(); j++)
				if (mTypefaceBuff.get(j) != null && mTypefaceBuff.get(j).file == file)
				{
					tf = mTypefaceBuff.get(j).tf;
					return tf;
				}
			tf = addFont(getHaFontName, file);
		}

		// Reached when the name has no file or loading failed; the three ZY aliases get built-in
		// families before the settings font is tried.
		if (tf == null)
			if (getHaFontName.compareToIgnoreCase("ZY-CODE") == 0)
			{
				tf = Typeface.MONOSPACE;
			} else if (getHaFontName.compareToIgnoreCase("ZY-SERIF") == 0)
			{
				tf = Typeface.SERIF;
			} else if (getHaFontName.compareToIgnoreCase("ZY-SYMBOL") == 0)
			{
				tf = Typeface.SANS_SERIF;
			} else
			{
				// mEnableEpubChangeFont为true时才使用阅读设置中的字体
				if (ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont)
				{
					String mFontFamily = ConfigMgr.getInstance().getReadConfig().mFontFamily;

					File fontFile = this.mFontFileMap.get(mFontFamily);
					if (fontFile != null)
					{
						for (int j = 0; j < mTypefaceBuff.size(); j++)
							if (mTypefaceBuff.get(j).file == fontFile)
							{
								return mTypefaceBuff.get(j).tf;
							}
						// Cached against the settings font file, so later misses for other names
						// return it from the loop above.
						tf = addFont(getHaFontName, fontFile);
					}
					if (tf == null)
					{
						tf = Typeface.defaultFromStyle(fontType);
					}
				} else
				{
					tf = Typeface.defaultFromStyle(fontType);
				}
			}

		return tf;

	}

	/**
	 * Entries are evicted in insertion order: with ten cached, the oldest item is removed and
	 * reused for the new file, and hits in getTypeFace never reorder entries.
	 */
	private Typeface addFont(String getHaFontName, File file)
	{
		Typeface tf = null;

		try
		{
			tf = Typeface.createFromFile(file);
			if (mTypefaceBuff.size() < TYPEFACE_MAX_CACHE)
			{
				TypefaceItem item = new TypefaceItem();
				item.file = file;
				item.tf = tf;
				mTypefaceBuff.add(item);
			} else
			{
				TypefaceItem item = mTypefaceBuff.remove(0);
				item.file = file;
				item.tf = tf;
				mTypefaceBuff.add(item);
			}
		} catch (RuntimeException e)
		{
			// A file the platform cannot load leaves tf null and caches nothing, letting
			// getTypeFace fall back.
			e.printStackTrace();
		}
		return tf;
	}

	/**
	 * 
	 * true of support fontTitle false of not support
	 * 
	 * @param fontName font title
	 */
	public boolean isSupportFont(String fontName)
	{
		// The map lookup uses the name as passed against lower-case keys, while the three built-in
		// aliases match in any case.
		return mFontFileMap.containsKey(fontName) || (fontName.compareToIgnoreCase("ZY-CODE") == 0)
				|| (fontName.compareToIgnoreCase("ZY-SERIF") == 0)
				|| (fontName.compareToIgnoreCase("ZY-SYMBOL") == 0);
	}

	/**
	 * 
	 * refresh font path list
	 * 
	 * @param fontDir SD cardfont path
	 */
	public void refreshFonts(File fontDir)
	{
		// Clearing comes first, so with storage unmounted the method returns with both empty and
		// no system fonts or aliases mapped.
		mFontFileMap.clear();
		mFontList.clear();
		String state;
		try
		{
			state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state))
				return;
		} catch (Throwable th)
		{
			th.printStackTrace();
		}
		if (fontDir.exists())
		{
			// The filter works only through side effects and always returns false, so the array
			// from list is discarded.
			fontDir.list(new FilenameFilter()
			{
				String ttf = null;
				String fontName = null;
				File fontFile = null;

				@Override
				public boolean accept(File dir, String name)
				{
					File f = new File(dir, name);
					if (f.isFile())
					{
						ttf = dir + "/" + name;
						try
						{
							// A file whose name cannot be decoded throws here and is skipped by
							// the empty catch, so the scan goes on.
							fontName = mCurFont.decodeName(ttf).toLowerCase();
							if (fontName == null)
								return true;
							fontFile = new File(ttf);
							mFontFileMap.put(fontName, fontFile);

							mFontList.add(fontName);
						} catch (Exception e)
						{
						}
					} else
					{
						// Passing the same filter recurses into subfolders to any depth, sharing
						// the fields above.
						f.list(this);
					}
					return false;
				}
			});
		}

		// System entries come after the scan, so they replace a decoded font stored under the same
		// lower-case name.
		for (int i = 0; i < SYSTEM_FONT_NAME_MAP.length; i++)
		{
			File systemTypeface = new File(SYSTEM_FONT_NAME_MAP[i][1]);
			if (systemTypeface.exists())
			{
				mFontFileMap.put(SYSTEM_FONT_NAME_MAP[i][0].toLowerCase(), systemTypeface);
				mFontList.add(SYSTEM_FONT_NAME_MAP[i][0].toLowerCase());
			}
		}

		mapZYFonts();
	}

	/**
	 * The alias map and the typeface cache are kept.
	 */
	public void releaseFonts()
	{
		mFontFileMap.clear();
		mFontList.clear();
	}

	/**
	 * 
	 * true of support fontTitle false of not support
	 * 
	 * @param count number of names to check, must not exceed the array lengths
	 */
	public void isSupportFont(String[] fontName, int count, boolean[] supportArray)
	{
		// Entries are only ever set to true, so the caller must clear the array first; a null name
		// throws NullPointerException.
		for (int i = 0; i < count; i++)
		{
			String fontNameKey = fontName[i].toLowerCase();

			if (mFontFileMap.containsKey(fontNameKey)
					|| (fontNameKey.compareToIgnoreCase("ZY-CODE") == 0)
					|| (fontNameKey.compareToIgnoreCase("ZY-SERIF") == 0)
					|| (fontNameKey.compareToIgnoreCase("ZY-SYMBOL") == 0))
			{

				System.out.println("support font:" + fontNameKey);

				supportArray[i] = true;
			}
		}
	}

	@Override
	public boolean isSystemFontSupport(String typefaceName)
	{
		return true;
	}

	@Override
	public boolean isHyFontSupport(String typefaceName)
	{
		return false;
	}

	@Override
	public String getHyFontPath(String typeface)
	{
		return null;
	}

}
