/*
 * Holds the reader's display and behaviour settings, backed by the SharedPreferences file named by
 * DEFAULT_FILE. load() builds an instance whose constructor first writes screen-size defaults into
 * static fields. It then reads each stored key, checks the chosen theme, style and layout file
 * names, and loads them into ThemeColorResolver, NoteUtils and ReadLayout objects.
 * buildRenderConfig() turns that state into a pixel-based RenderConfig. Most change and enable
 * methods update a field, and sometimes the RenderConfig passed in, then write the same key back
 * at once. getEnableFlag() packs the boolean options into a bit mask and, through isNightMode(),
 * also sets the highlight lightness.
 */
package com.torbedor.iReader.read.Config;

import app.reader.ThemeColorHelper;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import readconfig.ReadLayout;
import readconfig.ThemeColorResolver;

import readconfig.NoteUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import language.LanguageUtil;

import app.util.InfoBarMetrics;

/**
 * An instance built directly only gets screen-size defaults and an open prefs handle; every
 * settings field keeps its Java default until load() fills it.
 */
public class Config_Read {

	public static final String DEFAULT_FILE = "ReadSetting";
	public static final String DEFAULT_USER_FILE_THEME = "theme_user";
	public static final String USER_LAST_SAVE = "theme_user_last";
	public static final String THEME_NIGHT = "theme_bg_yejian7";

	public static final String DEFAULE_FONT_NAME_CN = "系统字体";
	public static final String DEFAULE_FONT_NAME_EN = "Noto Serif";
	public static final String FONT_SYSTEM_DEFAULT = DEFAULE_FONT_NAME_CN;

	// 状态主题，布局，样式文件
	public static String mDefaultThemeFile = "";
	/**
	 * These static defaults are shared by all instances and rewritten by every constructor from
	 * the screen size. load() therefore constructs its instance before reading the prefs keys that
	 * fall back to them.
	 */
	public static String mDefaultStyleFile = "";
	public static String mDefaultLayoutFile = "";
	/**
	 * Set by the constructor: true for the SEVEN and TEN screen classes, false otherwise. The
	 * "EnableTwoPage" key in load() still defaults to false.
	 */
	public static boolean mDefaultEnableTwoPage;

	public static final float NIGHT_READ_PERCENT_DIM = 0.45f;
	public static final float NIGHT_PERCENT_DIM = 0.6f;
	/**
	 * Font sizes are stored in the unit Util.inToPixel converts from. The constructor copies only
	 * the DEF value of the matching screen class into defaultFontSize.
	 */
	public static final float FONTSIZE_MIN_PHONE_35 = 0.09f;
	public static final float FONTSIZE_DEF_PHONE_35 = 0.118f;
	public static final float FONTSIZE_MAX_PHONE_35 = 0.39f;

	public static final float FONTSIZE_DRAWABLE_TEXT = 0.07f;
	public static final float FONTSIZE_INFORBAR_TEXT = 0.088f;

	public static final float FONTSIZE_MIN_PHONE_50 = 0.115f;
	public static final float FONTSIZE_DEF_PHONE_50 = 0.150f;
	public static final float FONTSIZE_MAX_PHONE_50 = 0.400f;
	public static final float FONTSIZE_MIN_PAD_70 = 0.116f;
	public static final float FONTSIZE_DEF_PAD_70 = 0.170f;
	public static final float FONTSIZE_MAX_PAD_70 = 0.600f;
	public static final float FONTSIZE_MIN_PAD_100 = 0.150f;
	public static final float FONTSIZE_DEF_PAD_100 = 0.200f;
	public static final float FONTSIZE_MAX_PAD_100 = 0.800f;

	/**
	 * The constructor picks one of these into mMiddleRidgeWidth by screen class, for example 40 on
	 * a TEN screen.
	 */
	public static final int RIDGE_WIDTH_PHONE_35 = 20;
	public static final int RIDGE_WIDTH_PHONE_50 = 25;
	public static final int RIDGE_WIDTH_PAD_70 = 25;
	public static final int RIDGE_WIDTH_PAD_100 = 40;

	/**
	 * Default for the "CustomLightUpTime" key when nothing has been stored.
	 */
	public static final int READ_CLOSE_TIME_ALWAYS = 12000;

	/**
	 * Bit flags OR-ed together by getEnableFlag(). Each is a distinct power of two from 1 up to 1
	 * << 10, so they never overlap.
	 */
	public static final int FLAG_ENABLE_OPENGL = 1;
	public static final int FLAG_ENABLE_REALBOOK = 1 << 1;
	public static final int FLAG_ENABLE_TWO_PAGE = 1 << 2;
	public static final int FLAG_ENABLE_SHOW_SYSBAR = 1 << 3;
	public static final int FLAG_ENABLE_SHOW_TOPINFOBAR = 1 << 4;
	public static final int FLAG_ENABLE_SHOW_BOTTOMINFOBAR = 1 << 5;
	public static final int FLAG_ENABLE_TURN_PAGE_VOLUMEKEY = 1 << 6;
	public static final int FLAG_ENABLE_TURN_PAGE_FULLSCREEN = 1 << 7;
	public static final int FLAG_ENABLE_INDENT = 1 << 8;

	public static final int FLAG_ENABLE_NIGHTMODE = 1 << 9;
	public static final int FLAG_ENABLE_IMMERSIVE = 1 << 10;

	/**
	 * Protect-eyes defaults, used both by load() when a key is absent and by
	 * recoveryProtectEyesSetting().
	 */
	public static final int DEFAULT_PROTECT_EYES_COLOR = 2636;
	public static final int DEFAULT_PROTECT_EYES_INTENSITY = 100;
	public static final int DEFAULT_PROTECT_EYES_DIM = 15;

	// 字体大小
	public float mFontSize;
	/**
	 * The initializer is always overwritten by the constructor's switch. The resulting value is
	 * the fallback for the "FontSize" key and is also sent to RenderConfig as the default size.
	 */
	public float defaultFontSize = FONTSIZE_DEF_PHONE_35;
	/**
	 * Set only by the constructor from the screen class, and never read from or written to prefs.
	 */
	public int mMiddleRidgeWidth;
	/**
	 * Brightness read from the "Brightness" key, default 1.0f; the night value below defaults to
	 * 0.2f.
	 */
	public float mBrightness;
	public float mBrightnessForNight;

	@VersionCode(11600)
	public boolean mEnableNoteDefaultPrivate; // 新建笔记是否默认私密
	@VersionCode(11600)
	public boolean mEnableShowPublicNote; // 是否显示公共笔记
	public boolean mEnableShowImmersive;
	@VersionCode(11600)
	public boolean mEnableShowTimeBattery;
	@VersionCode(11600)
	public boolean mEnableBrightnessFollowSys;

	public boolean mEnableAutoBrightnessForNight;

	public boolean mCartoonDoubleClickZoomable;
	public boolean mCartoonNetAlertEnable;
	public boolean mCartoonSensorEnable;
	public boolean mEnableDanmu;
	public int mCartoonReadMode;
	public int mComicReadMode;
	public int mBookShelfSortMode;
	public boolean mEnableBitmapEdger;
	public boolean mEnableEpubChangeFont;

	public boolean mEnableSendIdeaOnlyForself;

	// 首行缩进
	public boolean mEnableIndent;
	// 尾行排版
	public boolean mEnableShowLastLine;
	// 显示注释
	public boolean mEnableShowAnnotation;

	// 是否开启音量键翻页
	public boolean mEnableVolumeKey;
	// 是否开启全屏幕翻页
	public boolean mEnableFullScreenNextPage;

	public boolean mEnableShowPositionByPage;
	public boolean mEnableCustomLightUp;
	public boolean mEnableAutoBrightness;
	public boolean mEnableOpenGL;
	public boolean mEnableRealBook;
	// 是否开启双页
	public boolean mEnableTwoPage;
	public boolean mEnableShowSysBar;
	public boolean mEnableShowTopInfobar;
	public boolean mEnableShowBottomInfobar;
	public boolean mEnableShowBatteryNumber;
	/**
	 * Read from "CustomLightUpTime", default READ_CLOSE_TIME_ALWAYS.
	 */
	public int mCustomLightUpTime; // 屏幕常亮时间
	/**
	 * Default 0 in load().
	 */
	public int mCustomReadProgressMode; // 进度条显示状态
	public int mAutoScrollMode; // 自动阅读特效
	public int mAutoScrollSpeed; // 自动阅读速度
	public int mBookEffectMode; // 翻页阅读特效
	/**
	 * A style of 1 also turns on mEnableShowPositionByPage; see changeReadProgStyleTo().
	 */
	public int mCustomReadProgStyle;
	// 是否开启护眼模式
	public boolean mProtectEyes;
	// 护眼模式弹出
	public boolean mProtectEyesPop;
	public int mProtectEyesColor;
	public int mProtectEyesIntensity;
	public int mProtectEyesDim;
	// 阅读器读图自动云同步
	public boolean mEnableAutoCloud;

	/**
	 * 开启休息提醒
	 */
	public boolean mEnableRestMind;
	

	/**
	 * 休息提醒时间
	 */
	public int mRestMindTime;

	// 多语言
	public boolean mLanguage;
	// 是否竖向排版
	public boolean mIsVLayout;

	// Ebk3缓存章节个数
	public int mEbk3CacheChapLen;
	/**
	 * 屏幕方向
	 * 
	 */
	public int mScreenDirection;

	/**
	 * 默认繁简模式
	 */
	public static final int FANJIAN_MODE_DEFAULT = 0;

	/**
	 * 繁体模式
	 */
	public static final int FANJIAN_MODE_FAN = 1;

	/**
	 * 简体模式
	 */
	public static final int FANJIAN_MODE_JIAN = 2;

	// TTS播放配置
	public int mTTSRestMindTime;
	public int mTTSSpeed;
	public int mTTSMode;
	public String mTTSVoiceL;
	public String mTTSVoiceO;
	public String mTTSNameL;
	public String mTTSNameO;
	public int mTTSExitTimeout;

	/**
	 * The day font names; buildRenderConfig() uses them only when the current theme has no font
	 * family of its own.
	 */
	public String mFontFamily;
	public String mFontEnFamily;
	public String mReadMode;
	/**
	 * The loaded theme object. changeFontColor, changeBgColor and changeBgImage mutate it in
	 * place.
	 */
	public ThemeColorResolver mRead_Theme;
	public boolean mEnableChmZoom;
	/**
	 * The style object supplying lineSpace, sectSpace and indentWidth to RenderConfig.
	 */
	public NoteUtils mRead_Style;
	/**
	 * File names of the active theme, style and layout. They are persisted under "UseThemeFile",
	 * "UseStyleFile" and "UseLayoutFile".
	 */
	public String mUseTheme;
	public String mUseStyle;
	public String mUseLayout;
	public ReadLayout mRead_Layout;
	public boolean mEnableAutoScroll;
	/**
	 * Opened by the constructor on DEFAULT_FILE. Every setter writes through this handle, so each
	 * change is persisted as soon as it is made.
	 */
	public SharedPreferences prefs;
	public String mReadNightStyleFile;

	/**
	 * Builds a fresh RenderConfig from the current state. Sizes in the stored unit are converted
	 * to pixels with Util.inToPixel, and colours and spacing are copied from the theme, style and
	 * layout objects. It needs mRead_Theme, mRead_Style and mRead_Layout to be set, as load()
	 * does.
	 */
	public RenderConfig buildRenderConfig() {
		RenderConfig vo = new RenderConfig();
		vo.setInfobarFontSize(Util.inToPixel(APP.getAppContext(), FONTSIZE_INFORBAR_TEXT));
		vo.setFontSize(Util.inToPixel(APP.getAppContext(), mFontSize));
		vo.setDefFontSize(Util.inToPixel(APP.getAppContext(), defaultFontSize));
		vo.setFontColor(mRead_Theme.fontColor);
		vo.setBgColor(mRead_Theme.bgColor);
		vo.setBgImgPath(mRead_Theme.bgImagePath);
		vo.isUseBgImgPath(mRead_Theme.useBgImage);
		// A theme's own font family overrides both the Chinese and the English family. Without
		// one, the two separately stored day fonts are used.
		if (mRead_Theme.fontFamily != null) {
			vo.setFontFamily(mRead_Theme.fontFamily);
			vo.setFontEnFamily(mRead_Theme.fontFamily);
		} else {
			vo.setFontFamily(mFontFamily);
			vo.setFontEnFamily(mFontEnFamily);
		}

		vo.setLineSpace(mRead_Style.lineSpace);
		vo.setSectSapce(mRead_Style.sectSpace);
		vo.setIndentWidth(mRead_Style.indentWidth);

		vo.setIsShowLastLine(this.mEnableShowLastLine);
		vo.setEnableIndent(this.mEnableIndent);
		vo.setEnableShowTopInfoBar(this.mEnableShowTopInfobar);
		vo.setEnableShowBottomInfoBar(this.mEnableShowBottomInfobar);
		// The bottom info bar height is the layout height in pixels plus element 3 of
		// InfoBarMetrics.getInsets().
		vo.setInfoBarHeight(Util.inToPixel(APP.getAppContext(), mRead_Layout.infoBarHeight)
				+ InfoBarMetrics.getInsets()[3]);
		// The top bar instead adds InfoBarMetrics.getTopInset() and a further 8 dip, so the two
		// heights differ even with the same layout value.
		vo.setInfoBarTopHeight(Util.inToPixel(APP.getAppContext(), mRead_Layout.infoBarHeight)
				+ InfoBarMetrics.getTopInset()
				+ Util.dipToPixel2(8));

		vo.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
		vo.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
		vo.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
		vo.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));
		vo.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
		vo.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
		vo.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
		vo.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
		// Real-book mode is on only when both the layout allows it and the user enabled it. The &
		// on two booleans gives the same result as &&.
		vo.IsRealBookMode((mRead_Layout.realBookMode) & mEnableRealBook);
		return vo;
	}

	/**
	 * Creates a config and fills it from DEFAULT_FILE. Theme, style and layout names are checked
	 * before their objects are loaded, so a missing or invalid file falls back to a default
	 * instead of loading a stale name.
	 */
	public static final Config_Read load() {
		Config_Read config = new Config_Read();
		SharedPreferences prefs = APP.getAppContext()
				.getSharedPreferences(DEFAULT_FILE, APP.getPreferenceMode());
		// Read mode is stored as the enum constant's name, so renaming a ReadMode constant leaves
		// old stored values unmatched.
		config.mReadMode = prefs.getString("ReadMode", ReadMode.Read.name());
		// The fallback comes from the constructor. On a TEN-class screen a fresh install starts at
		// FONTSIZE_DEF_PAD_100 (0.2).
		config.mFontSize = prefs.getFloat("FontSize", config.defaultFontSize);
		config.mBrightness = prefs.getFloat("Brightness", 1.0f);
		config.mEnableShowTimeBattery = prefs.getBoolean("ShowTimeBattery", true);
		config.mEnableShowPublicNote = prefs.getBoolean("ShowPublicNote", true);
		config.mEnableNoteDefaultPrivate = prefs.getBoolean("NoteDefaultPrivate", false);
		config.mEnableBrightnessFollowSys = prefs.getBoolean("BrightnessFollowSys", false);
		config.mEnableAutoBrightness = prefs.getBoolean("AutoBrightness", true);
		// A stored false is switched back on and written to prefs, so after load()
		// mEnableAutoBrightness is true.
		if (!config.mEnableAutoBrightness) {
			config.enableAutoBrightness(true);
		}
		// The "Neight" spelling must match the keys written by changeNeightBrightnessTo and
		// enableNeightAutoBrightness.
		config.mBrightnessForNight = prefs.getFloat("NeightBrightness", 0.2f);
		config.mEnableAutoBrightnessForNight = prefs.getBoolean("NeightAutoBrightness", false);
		// These fall back to the static defaults the constructor has just set for this screen
		// size.
		config.mUseTheme = prefs.getString("UseThemeFile", mDefaultThemeFile);
		config.mUseStyle = prefs.getString("UseStyleFile", mDefaultStyleFile);
		config.mUseLayout = prefs.getString("UseLayoutFile", mDefaultLayoutFile);

		// 先判断是不是梅某
		if (DeviceInfor.mBrand != null && DeviceInfor.mModelNumber != null
				&& DeviceInfor.mBrand.equalsIgnoreCase("meizu") && DeviceInfor.mModelNumber.equalsIgnoreCase("m040")) {
			config.mEnableOpenGL = prefs.getBoolean("EnableOpenGL", true);
		} else {
			config.mEnableOpenGL = prefs.getBoolean("EnableOpenGL", true);
		}
		config.mEnableChmZoom = prefs.getBoolean("EnableChmZoom", false);
		config.mEnableTwoPage = prefs.getBoolean("EnableTwoPage", false);
		config.mEnableRestMind = prefs.getBoolean("EnableRestMind", true);
		config.mEnableShowSysBar = prefs.getBoolean("EnableShowSysBar", false);
		config.mEnableShowImmersive = prefs.getBoolean("EnableShowImmersive", true);
		config.mEnableShowLastLine = prefs.getBoolean("ShowLastLine", false);
		config.mEnableVolumeKey = prefs.getBoolean("VolumeKey", false);
		config.mEnableCustomLightUp = prefs.getBoolean("EnableCustomLightUp", false);
		config.mEnableRealBook = prefs.getBoolean("EnableRealBook", false);
		config.mEnableIndent = prefs.getBoolean("EnableIndent", true);
		config.mEnableAutoScroll = prefs.getBoolean("EnableAutoScroll",
				false);
		config.mEnableShowTopInfobar = prefs.getBoolean("EnableShowTopInfoBar", true);
		config.mEnableShowBottomInfobar = prefs.getBoolean("EnableShowBottomInfoBar", true);
		config.mEnableShowBatteryNumber = prefs.getBoolean("EnableShowBatteryNumber", false);
		config.mEnableFullScreenNextPage = prefs.getBoolean("EnableFullScreenNextPage", false);
		config.mEnableShowPositionByPage = prefs.getBoolean("EnableShowPositionByPage", true);
		config.mCustomLightUpTime = prefs.getInt("CustomLightUpTime", READ_CLOSE_TIME_ALWAYS);
		config.mRestMindTime = prefs.getInt("RestMindTime", 90);
		config.mCustomReadProgStyle = prefs.getInt("CustomReadProgStyle", 0);
		config.mCustomReadProgressMode = prefs.getInt("CustomReadProgressMode", 0);
		config.mBookEffectMode = prefs.getInt("BookEffectMode", 1);
		config.mAutoScrollMode = prefs.getInt("AutoScrollMode", 1);
		config.mAutoScrollSpeed = prefs.getInt("AutoScrollSpeed", 31);
		config.mTTSMode = prefs.getInt("TTSMode", 1);
		config.mTTSSpeed = prefs.getInt("TTSSpeed", 50);
		config.mTTSVoiceL = prefs.getString("TTSVoiceL", "##_##_##");
		config.mTTSVoiceO = prefs.getString("TTSVoiceO", "##_##_##");
		config.mTTSNameL = prefs.getString("TTSVoiceNameL", "");
		config.mTTSNameO = prefs.getString("TTSVoiceNameO", "");
		config.mTTSRestMindTime = prefs.getInt("TTSRestMindTime", 60);
		config.mTTSExitTimeout = prefs.getInt("TTSExitTimeout", -1);
		config.mScreenDirection = prefs.getInt("ScreenDirection", 0);
		config.mEbk3CacheChapLen = Util.getIntValue(prefs, "Ebk3CacheChapLen", 5);

		// Day font names default to the system font label and Noto Serif.
		config.mFontFamily = prefs.getString("DayFontFamily", FONT_SYSTEM_DEFAULT);
		config.mFontEnFamily = prefs.getString("DayFontEnFamily", DEFAULE_FONT_NAME_EN);

		// A theme name is kept if ConfigMgr accepts it or if it is exactly THEME_NIGHT. Any other
		// name is replaced by mDefaultThemeFile.
		config.mUseTheme = (!ConfigMgr.isValidedThemes(config.mUseTheme) && !THEME_NIGHT
				.equals(config.mUseTheme)) ? mDefaultThemeFile : config.mUseTheme;
		// Style and layout names survive only when their prefs file exists on disk. Otherwise both
		// fall back to DEFAULT_USER_FILE_THEME, not to the screen-size defaults.
		config.mUseStyle = FILE.isExist(PATH.getSharePrefsPathName(config.mUseStyle)) ? config.mUseStyle
						: DEFAULT_USER_FILE_THEME;
		config.mUseLayout = FILE.isExist(PATH.getSharePrefsPathName(config.mUseLayout)) ? config.mUseLayout
				: DEFAULT_USER_FILE_THEME;

		config.mRead_Theme = ThemeColorResolver.load(config.mUseTheme);
		config.mRead_Style = NoteUtils.load(config.mUseStyle);
		// The layout is always loaded with orientation 0 here; changeLayoutModeTo() reloads it for
		// another orientation.
		config.mRead_Layout = ReadLayout.load(config.mUseLayout, 0);
		config.mEnableShowAnnotation = prefs.getBoolean("KEY_READ_ENABLE_ANNOTATION", true);
		// Night theme file name, default THEME_NIGHT; only stored and read here.
		config.mReadNightStyleFile = prefs.getString("KEY_READ_NIGHT_PATH", THEME_NIGHT);

		config.mProtectEyes = prefs.getBoolean("KEY_PROTECT_EYES_MODE", false);
		config.mProtectEyesPop = prefs.getBoolean("KEY_PROTECT_EYES_POP", true);
		config.mProtectEyesColor = prefs.getInt("KEY_PROTECT_EYES_COLOR",
				DEFAULT_PROTECT_EYES_COLOR);
		config.mProtectEyesIntensity = prefs.getInt(
				"KEY_PROTECT_EYES_INTENSITY", DEFAULT_PROTECT_EYES_INTENSITY);
		config.mProtectEyesDim = prefs.getInt("KEY_PROTECT_EYES_DIM",
				DEFAULT_PROTECT_EYES_DIM);
		// The language flag falls back to LanguageUtil's default when never stored.
		config.mLanguage = prefs.getBoolean("KEY_LANGUAGE", LanguageUtil.getDefaultLanguage());
		config.mIsVLayout = prefs.getBoolean("KEY_HVLAYOUT", false);
		config.mEnableAutoCloud = prefs.getBoolean("AutoCloudSysch", true);
		config.mCartoonDoubleClickZoomable = prefs.getBoolean("DclickZoomable", true);
		config.mCartoonNetAlertEnable = prefs.getBoolean("cartoon_net_alert", true);
		config.mCartoonSensorEnable = prefs.getBoolean("SensorEnable", true);
		config.mEnableDanmu = prefs.getBoolean("bookCartoon_danmu", true);
		config.mCartoonReadMode = prefs.getInt("CartoonReadMode", 0);
		config.mComicReadMode = prefs.getInt("ComicReadMode", 0);
		config.mBookShelfSortMode = prefs.getInt("BookShelfSortMode", 3);
		config.mEnableBitmapEdger = prefs.getBoolean("BitmapEdger", false);
		config.mEnableEpubChangeFont = prefs.getBoolean("EpubChangeFont", true);
		config.mEnableSendIdeaOnlyForself = prefs.getBoolean("setting_sendidea_onlyforself", false);
		return config;
	}

	/**
	 * Chooses defaults by the screen class from DeviceInfor. Because it writes static fields,
	 * creating any instance changes the defaults seen by later load() calls.
	 */
	public Config_Read() {
		mDefaultThemeFile = "theme_read_white";
		// THREE and FOUR share phone-35 files and sizes. FIVE and SIX reuse the phone-35 files but
		// take the phone-50 font size and ridge width. SEVEN and TEN get their own pad files with
		// two-page mode on.
		switch (DeviceInfor.getScreenInch()) {
		case FOUR:
		case THREE:
			mDefaultStyleFile = "theme_layout_phone35_chuban";
			mDefaultLayoutFile = "theme_layout_phone35";
			mDefaultEnableTwoPage = false;
			defaultFontSize = FONTSIZE_DEF_PHONE_35;
			mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_35;
			break;
		case FIVE:
		case SIX:
			mDefaultStyleFile = "theme_layout_phone35_chuban";
			mDefaultLayoutFile = "theme_layout_phone35";
			mDefaultEnableTwoPage = false;
			defaultFontSize = FONTSIZE_DEF_PHONE_50;
			mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_50;
			break;
		case SEVEN:
			mDefaultStyleFile = "theme_layout_pad70_chuban";
			mDefaultLayoutFile = "theme_layout_pad70";
			mDefaultEnableTwoPage = true;
			defaultFontSize = FONTSIZE_DEF_PAD_70;
			mMiddleRidgeWidth = RIDGE_WIDTH_PAD_70;
			break;
		case TEN:
			mDefaultStyleFile = "theme_layout_pad100_chuban";
			mDefaultLayoutFile = "theme_layout_pad100";
			mDefaultEnableTwoPage = true;
			defaultFontSize = FONTSIZE_DEF_PAD_100;
			mMiddleRidgeWidth = RIDGE_WIDTH_PAD_100;
			break;
		// Any other screen class is treated like the smallest phone class.
		default:
			mDefaultStyleFile = "theme_layout_phone35_chuban";
			mDefaultLayoutFile = "theme_layout_phone35";
			mDefaultEnableTwoPage = false;
			defaultFontSize = FONTSIZE_DEF_PHONE_35;
			mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_35;
			break;
		}
		// This handle is opened on the same file load() reads, so setters on this instance write
		// to it.
		prefs = APP.getAppContext().getSharedPreferences(DEFAULT_FILE,
				APP.getPreferenceMode());
	}

	/**
	 * 切换主题
	 * 
	 * @param readTheme
	 *            主题文件
	 */
	public void changeThemeTo(String readTheme, RenderConfig config) {
		// Loads the new theme and pushes its colours and background into the live RenderConfig. It
		// then persists the name and calls ThemeColorHelper.reset().
		mRead_Theme = ThemeColorResolver.load(readTheme);
		config.setFontColor(mRead_Theme.fontColor);
		config.setBgColor(mRead_Theme.bgColor);
		config.setBgImgPath(mRead_Theme.bgImagePath);
		// Unlike buildRenderConfig(), a theme without a font family leaves the RenderConfig's
		// current family unchanged instead of restoring mFontFamily.
		if (mRead_Theme.fontFamily != null)
			config.setFontFamily(mRead_Theme.fontFamily);
		config.isUseBgImgPath(mRead_Theme.useBgImage);
		mUseTheme = readTheme;

		// 重新设置SharedPreferences
		Util.setSetting(prefs, "UseThemeFile", readTheme);
		ThemeColorHelper.reset();
	}

	/**
	 * 更换字体颜色
	 * 
	 * @param color
	 *            字体颜色
	 */
	public void changeFontColor(int color) {
		// Changes the in-memory theme only. Nothing is persisted, and no RenderConfig is updated
		// until one is built or changed again.
		mRead_Theme.fontColor = color;
	}
	/**
	 * 更换字体类型
	 * 
	 * @param path
	 *            字体
	 */
	public void changeFontFamilyTo(String path, RenderConfig config) {
		// Updates the field, the live RenderConfig and the "DayFontFamily" key together, so the
		// next load() sees the same font.
		this.mFontFamily = path;
		config.setFontFamily(path);
		Util.setSetting(prefs, "DayFontFamily", path);
	}
	/**
	 * 更换字体类型
	 * 
	 * @param path
	 *            字体
	 */
	public void changeFontEnFamilyTo(String path, RenderConfig config) {
		// Same pattern for the English family under "DayFontEnFamily".
		this.mFontEnFamily = path;
		config.setFontEnFamily(path);
		Util.setSetting(prefs, "DayFontEnFamily", path);
	}

	/**
	 * 更换背景颜色
	 * 
	 * @param color
	 *            背景颜色
	 */
	public void changeBgColor(int color) {
		// Choosing a solid colour turns off the background image. Like the other theme edits, this
		// is not persisted.
		mRead_Theme.bgColor = color;
		mRead_Theme.useBgImage = false;
	}

	/**
	 * 更换背景图片
	 * 
	 */
	public void changeBgImage(String bgImage) {
		mRead_Theme.bgImagePath = bgImage;
		// Passing null clears the image flag; any non-null path turns it on.
		mRead_Theme.useBgImage = bgImage != null;
	}

	/**
	 * 更换样式
	 * 
	 * @param readStyle
	 *            样式文件
	 */
	public void changeStyleTo(String readStyle, RenderConfig config) {
		// Reloads the style file and copies its spacing and indent into the RenderConfig before
		// persisting the name.
		mRead_Style = NoteUtils.load(readStyle);
		config.setLineSpace(mRead_Style.lineSpace);
		config.setSectSapce(mRead_Style.sectSpace);
		config.setIndentWidth(mRead_Style.indentWidth);
		mUseStyle = readStyle;
		Util.setSetting(prefs, "UseStyleFile", readStyle);
	}

	/**
	 * 更换布局
	 * 
	 */
	public void changeLayoutTo(String readLayout, int orientation, RenderConfig config) {
		// Loads the layout for the given orientation, converts each padding and margin to pixels,
		// and recomputes real-book mode. It then persists the new layout name.
		mRead_Layout = ReadLayout.load(readLayout, orientation);
		config.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
		config.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
		config.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
		config.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));
		config.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
		config.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
		config.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
		config.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
		config.IsRealBookMode((mRead_Layout.realBookMode) & mEnableRealBook);
		mUseLayout = readLayout;
		Util.setSetting(prefs, "UseLayoutFile", mUseLayout);
	}

	/**
	 * 根据横竖屏确定布局
	 * 
	 * @param orientation
	 */
	public void changeLayoutModeTo(int orientation, RenderConfig config) {
		// Reloads the current layout file for a new orientation and updates the RenderConfig. The
		// file name is unchanged, so nothing is written to prefs.
		mRead_Layout = ReadLayout.load(mUseLayout, orientation);
		config.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
		config.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
		config.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
		config.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));
		config.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
		config.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
		config.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
		config.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
		config.IsRealBookMode((mRead_Layout.realBookMode) & mEnableRealBook);
	}

	/**
	 * 切换阅读模式
	 * 
	 * @param mode
	 *            阅读模式
	 */
	public void changeReadModeTo(ReadMode mode) {
		// Stores the enum name, matching how load() reads "ReadMode".
		mReadMode = mode.name();
		Util.setSetting(prefs, "ReadMode", mReadMode);
	}

	/**
	 * 改变字体大小
	 * 
	 * @param pixelSize
	 */
	public void changeFontSizeTo(int pixelSize, RenderConfig config) {
		// The RenderConfig takes pixels directly, while the field and prefs keep the size
		// converted back by Util.pixelToIn, the inverse of what buildRenderConfig applies.
		mFontSize = Util.pixelToIn(APP.getAppContext(), pixelSize);
		config.setFontSize(pixelSize);
		Util.setSetting(prefs, "FontSize", mFontSize);
	}

	/**
	 * 改变当前屏幕显示的亮度
	 * 
	 * @param brightness
	 */
	public void changeBrightnessTo(float brightness) {
		mBrightness = brightness;
		Util.setSetting(prefs, "Brightness", brightness);
	}

	/**
	 * 改变夜间模式下的亮度
	 * 
	 * @param brightness
	 */
	public void changeNeightBrightnessTo(float brightness) {
		mBrightnessForNight = brightness;
		Util.setSetting(prefs, "NeightBrightness", brightness);
	}

	/**
	 * commit() writes synchronously, which the lint suppression allows.
	 */
	@SuppressLint("ApplySharedPref")
	public void reset() {
		// Clears every reader setting and the user theme file. In-memory fields keep their values
		// until the next load().
		prefs.edit().clear().commit();
		SharedPreferences prefsTheme = APP.getAppContext()
				.getSharedPreferences(DEFAULT_USER_FILE_THEME,
						APP.getPreferenceMode());
		prefsTheme.edit().clear().commit();
		// After clearing, the user theme file gets custom style and layout names with weight 100,
		// each in its own commit.
		prefsTheme.edit().putString("StyleName", "@string/custom")
				.putInt("StyleWeight", 100).commit();
		prefsTheme.edit().putString("LayoutName", "@string/custom")
				.putInt("LayoutWeight", 100).commit();
	}

	/**
	 * 是否展开句首缩进
	 * 
	 * @param enable
	 */
	public void enableIndent(boolean enable) {
		// Only one of the inputs to FLAG_ENABLE_INDENT; getEnableFlag() also requires a positive
		// style indent width.
		mEnableIndent = enable;
		Util.setSetting(prefs, "EnableIndent", enable);
	}

	/**
	 * 改变进度条的样式
	 * 
	 * @param style
	 */
	public void changeReadProgStyleTo(int style) {
		// Style 1 switches position display to page numbers and any other value turns it off. Both
		// keys are written, so a later enableShowPositionByPage() call can override the pairing.
		mCustomReadProgStyle = style;
		// 如果style为1，则切换为页码
		// 反之默认
		mEnableShowPositionByPage = (style == 1);
		Util.setSetting(prefs, "CustomReadProgStyle", style);
		Util.setSetting(prefs, "EnableShowPositionByPage", mEnableShowPositionByPage);
	}

	/**
	 * 改变进度条的样式
	 * 
	 * @param style
	 */
	public void changeReadProgressModeTo(int style) {
		mCustomReadProgressMode = style;
		Util.setSetting(prefs, "CustomReadProgressMode", style);
	}

	/**
	 * 改变自动翻页的样式
	 * 
	 * @param style
	 */
	public void changeAutoScrollEffectTo(int style) {
		mAutoScrollMode = style;
		Util.setSetting(prefs, "AutoScrollMode", style);
	}

	/**
	 * 改变自动翻页的速度
	 * 
	 * @param speed
	 */
	public void changeAutoScrollSpeedTo(int speed) {
		mAutoScrollSpeed = speed;
		Util.setSetting(prefs, "AutoScrollSpeed", speed);
	}

	/**
	 * 改变翻页动画效果
	 *
	 * @param style
	 */
	public void changeTurnBookEffectTo(int style) {
		mBookEffectMode = style;
		Util.setSetting(prefs, "BookEffectMode", style);
	}

	/**
	 * TTS发音人地区选择
	 * 
	 * @param voice
	 */
	public void changeTTSVoiceLocalTo(String voice) {
		mTTSVoiceL = voice;
		Util.setSetting(prefs, "TTSVoiceL", voice);
	}

	/**
	 * TTS名称对应编号
	 * 
	 * @param speed
	 */
	public void changeTTSVoiceNameLocalTo(String speed) {
		mTTSNameL = speed;
		Util.setSetting(prefs, "TTSVoiceNameL", speed);
	}

	/**
	 * TTS发音人地区选择
	 * 
	 * @param voice
	 */
	public void changeTTSVoiceOnlineTo(String voice) {
		mTTSVoiceO = voice;
		Util.setSetting(prefs, "TTSVoiceO", voice);
	}

	/**
	 * TTS名称对应编号
	 * 
	 * @param speed
	 */
	public void changeTTSVoiceNameOnlineTo(String speed) {
		mTTSNameO = speed;
		Util.setSetting(prefs, "TTSVoiceNameO", speed);
	}

	/**
	 * 改变TTS的语速
	 * 
	 * @param speed
	 */
	public void changeTTSSpeedTo(int speed) {
		mTTSSpeed = speed;
		Util.setSetting(prefs, "TTSSpeed", speed);
	}

	/**
	 * 改变TTS的播放模式
	 * 
	 * @param mode
	 */
	public void changeTTSModeTo(int mode) {
		mTTSMode = mode;
		Util.setSetting(prefs, "TTSMode", mode);
	}

	/**
	 * 打开/关闭智能亮度
	 * 
	 * @param enable
	 */
	public void enableAutoBrightness(boolean enable) {
		mEnableAutoBrightness = enable;
		Util.setSetting(prefs, "AutoBrightness", enable);
	}

	public boolean isEnableBrightnessFollowSys() {
		return mEnableBrightnessFollowSys;
	}
	public void enableBrightnessFollowSys(boolean enable){
		mEnableBrightnessFollowSys = enable;
		Util.setSetting(prefs, "BrightnessFollowSys", enable);
	}

	public void enableNeightAutoBrightness(boolean enable) {
		mEnableAutoBrightnessForNight = enable;
		Util.setSetting(prefs, "NeightAutoBrightness", enable);
	}

	/**
	 * 设置是否使用opengl画图
	 * 
	 * @param enable
	 */
	public void enableOpenGL(boolean enable) {
		mEnableOpenGL = enable;
		Util.setSetting(prefs, "EnableOpenGL", enable);
	}

	/**
	 * 设置是否使用真实翻页
	 * 
	 * @param enable
	 */
	public void enableRealBook(boolean enable) {
		mEnableRealBook = enable;
		Util.setSetting(prefs, "EnableRealBook", enable);
	}


	/**
	 * 设置是否使用缩放支持
	 * 
	 * @param enable
	 */
	public void enableChmZoom(boolean enable) {
		mEnableChmZoom = enable;
		Util.setSetting(prefs, "EnableChmZoom", enable);
	}

	/**
	 * 设置是否支持双页模式
	 * 
	 * @param enable
	 */
	public void enableTwoPage(boolean enable) {
		mEnableTwoPage = enable;
		Util.setSetting(prefs, "EnableTwoPage", enable);
	}

	/**
	 * 设置是否在阅读器中显示系统状态栏
	 * 
	 * @param enable
	 */
	public void enableShowSysBar(boolean enable) {
		mEnableShowSysBar = enable;
		Util.setSetting(prefs, "EnableShowSysBar", enable);
	}

	/**
	 * 设置是否显示沉浸式状态栏
	 * 
	 * @param enable
	 */
	public void enableShowImmersive(boolean enable) {
		mEnableShowImmersive = enable;
		Util.setSetting(prefs, "EnableShowImmersive", enable);
	}

	/**
	 * 设置是否显示电池电量
	 * 
	 * @param enable
	 */
	public void enableShowBatteryNumber(boolean enable) {
		mEnableShowBatteryNumber = enable;
		Util.setSetting(prefs, "EnableShowBatteryNumber", enable);
	}

	/**
	 * 设置是否全屏幕翻页
	 * 
	 * @param enable
	 */
	public void enableFullScreenNextPage(boolean enable) {
		mEnableFullScreenNextPage = enable;
		Util.setSetting(prefs, "EnableFullScreenNextPage", enable);
	}

	/**
	 * 设置是否开启电池电量和时间
	 * 
	 * @param enable
	 */
	public void enableShowTimeBattery(boolean enable) {
		mEnableShowTimeBattery = enable;
		Util.setSetting(prefs, "ShowTimeBattery", enable);
	}

	/**
	 * 设置是否弹出注释
	 * 
	 * @param enable
	 */
	public void enableAnnotation(boolean enable) {
		mEnableShowAnnotation = enable;
		Util.setSetting(prefs, "KEY_READ_ENABLE_ANNOTATION", enable);
	}

	/**
	 * 设置新建笔记默认私密还是公开
	 * 
	 * @param enable
	 */
	public void enableNoteDefaultPrivate(boolean enable) {
		mEnableNoteDefaultPrivate = enable;
		Util.setSetting(prefs, "NoteDefaultPrivate", enable);
	}

	/**
	 * 设置是否显示公共笔记
	 * 
	 * @param enable
	 */
	public void enableShowPublicNote(boolean enable) {
		mEnableShowPublicNote = enable;
		Util.setSetting(prefs, "ShowPublicNote", enable);
	}

	/**
	 * 设置是否显示尾行
	 * 
	 * @param enable
	 */
	public void enableShowLastLine(boolean enable) {
		mEnableShowLastLine = enable;
		Util.setSetting(prefs, "ShowLastLine", enable);
	}

	/**
	 * 设置是否使用音量键翻页
	 * 
	 * @param enable
	 */
	public void enableVolumeKey(boolean enable) {
		mEnableVolumeKey = enable;
		Util.setSetting(prefs, "VolumeKey", enable);
	}

	/**
	 * 设置是否自定义屏幕常亮
	 * 
	 * @param enable
	 */
	public void enableCustomLightUp(boolean enable) {
		mEnableCustomLightUp = enable;
		Util.setSetting(prefs, "EnableCustomLightUp", enable);
	}

	/**
	 * Custom keep-screen-on time, stored under the key the loader reads.
	 */
	public void changeCustomLightUpTimeTo(int time) {
		// Pairs with enableCustomLightUp(). load() falls back to READ_CLOSE_TIME_ALWAYS.
		mCustomLightUpTime = time;
		Util.setSetting(prefs, "CustomLightUpTime", time);
	}

	/**
	 * Shows the reading position as page numbers instead of a percentage.
	 */
	public void enableShowPositionByPage(boolean enable) {
		mEnableShowPositionByPage = enable;
		Util.setSetting(prefs, "EnableShowPositionByPage", enable);
	}

	public void enableShowTopInfoBar(boolean enable) {
		mEnableShowTopInfobar = enable;
		Util.setSetting(prefs, "EnableShowTopInfoBar", enable);
	}

	public void enableShowBottomInfoBar(boolean enable) {
		mEnableShowBottomInfobar = enable;
		Util.setSetting(prefs, "EnableShowBottomInfoBar", enable);
	}

	/**
	 * 设置是否开启休息时间提醒
	 * 
	 * @param enable
	 */
	public void enableRestMind(boolean enable) {
		mEnableRestMind = enable;
		Util.setSetting(prefs, "EnableRestMind", enable);
	}
	
	/**
	 * 改变休息时间提醒
	 * 
	 * @param time
	 */
	public void changeRestMindTimeTo(int time) {
		mRestMindTime = time;
		Util.setSetting(prefs, "RestMindTime", time);
	}

	/**
	 * 改变tts休息时间提醒
	 * 
	 * @param time
	 */
	public void changeTTSRestMindTime(int time) {
		mTTSRestMindTime = time;
		Util.setSetting(prefs, "TTSRestMindTime", time);
	}

	/**
	 * 改变tts退出时间提醒
	 * 
	 * @param time
	 */
	public void changeTTSExitTimeout(int time) {
		mTTSExitTimeout = time;
		Util.setSetting(prefs, "TTSExitTimeout", time);
	}

	/**
	 * 切换屏幕方向
	 */
	public void changeScreenDirctionTo(int direction) {
		mScreenDirection = direction;
		// Stored as a plain int and read back by load() with default 0.
		Util.setSetting(prefs, "ScreenDirection", mScreenDirection);
	}

	/***
	 * 重新获取样式，比如横竖屏切换时
	 */
	public ReadLayout getConfigReadLayout(String file) {
		// Loads only when nothing is loaded yet. Once mRead_Layout is set, the file argument is
		// ignored and the cached object is returned.
		if (mRead_Layout == null) {
			mRead_Layout = ReadLayout.load(file, 0);
		}
		return mRead_Layout;
	}

	/***
	 * 重新获取样式
	 */
	public ThemeColorResolver getConfigReadTheme(String file) {
		// Same lazy rule: the file is used only if no theme has been loaded.
		if (mRead_Theme == null) {
			mRead_Theme = ThemeColorResolver.load(file);
		}
		return mRead_Theme;
	}

	/***
	 * 获取当前的阅读style状态
	 * 
	 * @return
	 */
	public NoteUtils getConfigReadStyle(String file) {
		// Same lazy rule for the style object.
		if (mRead_Style == null) {
			mRead_Style = NoteUtils.load(file);
		}
		return mRead_Style;
	}

	/***
	 * 是否in夜间模式
	 * 
	 * @return
	 */
	public boolean isNightMode() {
		// Returns true only for the theme whose name equals the night1 string resource. Every path
		// also sets HighLighter's light percent, so calling this has a side effect even when it
		// returns false.
		if (mRead_Theme.name.equals(APP.getResources().getString(R.string.night1))) {
			float[] hsl = new float[3];
			Util.rgb2hsl(mRead_Theme.fontColor, hsl);
			// Half the font lightness, floored at 0.1. Lightness 0.6 gives 0.3, and 0.15 gives
			// 0.075, raised to 0.1.
			if ((hsl[2] / 2) < 0.1)
				HighLighter.setColorLightPercent(0.1f);
			else
				HighLighter.setColorLightPercent(hsl[2] / 2);
			return true;
		}
		// With a background image the percent is reset to 0, since no background colour is
		// checked.
		if (!mRead_Theme.useBgImage) {
			float[] hsl = new float[3];
			Util.rgb2hsl(mRead_Theme.bgColor, hsl);
			// 背景亮度小于0.4时按深色背景处理
			float bgLight = hsl[2];
			// Backgrounds with lightness under 0.4 count as dark. Brighter ones reset the percent
			// to 0.
			if (bgLight < 0.4f) {
				// The brighter of font and background decides. Background 0.2 with font 0.8 gives
				// 0.4. Font 0.1 under background 0.2 uses the background, giving 0.1.
				Util.rgb2hsl(mRead_Theme.fontColor, hsl);
				// 如果前景大于背景，则以前景来改变亮度
				if (hsl[2] > bgLight) {
					if ((hsl[2] / 2) < 0.1)
						HighLighter.setColorLightPercent(0.1f);
					else
						HighLighter.setColorLightPercent(hsl[2] / 2);
				}
				else {
					if ((bgLight / 2) < 0.1)
						HighLighter.setColorLightPercent(0.1f);
					else
						HighLighter.setColorLightPercent(bgLight / 2);
				}
			} else
				HighLighter.setColorLightPercent(0.0f);
		}
		else
			HighLighter.setColorLightPercent(0.0f);

		return false;
	}

	/***
	 * 是否沉浸式显示
	 * 
	 * @return
	 */
	public boolean isImmersive() {
		// Multi-window mode always disables immersive display, whatever the setting.
		if (APP.isInMultiWindowMode) {
			return false;
		}
		// Needs both device support and the user setting.
		return DeviceInfor.isCanImmersive(APP.getAppContext())
				&& mEnableShowImmersive;
	}

	/**
	 * Packs the options into the FLAG_ bits. For example, two-page plus the top info bar and
	 * nothing else optional gives 1 | 4 | 16 = 21. Calling it runs isNightMode(), which also
	 * updates HighLighter.
	 */
	public int getEnableFlag() {
		int flag = 0;
		// The OpenGL bit is set unconditionally, independent of mEnableOpenGL.
		flag |= FLAG_ENABLE_OPENGL;
		flag |= mEnableRealBook ? FLAG_ENABLE_REALBOOK : 0;
		flag |= mEnableTwoPage ? FLAG_ENABLE_TWO_PAGE : 0;
		flag |= mEnableShowSysBar ? FLAG_ENABLE_SHOW_SYSBAR : 0;
		flag |= mEnableShowImmersive ? FLAG_ENABLE_SHOW_SYSBAR : 0;
		flag |= mEnableShowTopInfobar ? FLAG_ENABLE_SHOW_TOPINFOBAR : 0;
		flag |= mEnableShowBottomInfobar ? FLAG_ENABLE_SHOW_BOTTOMINFOBAR
				: 0;
		flag |= mEnableVolumeKey ? FLAG_ENABLE_TURN_PAGE_VOLUMEKEY : 0;
		flag |= mEnableFullScreenNextPage ? FLAG_ENABLE_TURN_PAGE_FULLSCREEN
				: 0;
		// Indent needs both the user switch and a style whose indentWidth is above 0.
		flag |= mEnableIndent && mRead_Style.indentWidth > 0 ? FLAG_ENABLE_INDENT : 0;
		flag |= isNightMode() ? FLAG_ENABLE_NIGHTMODE : 0;
		flag |= isImmersive() ? FLAG_ENABLE_IMMERSIVE : 0;
		return flag;
	}

	/**
	 * 阅读模式
	 */
	public enum ReadMode {
		/**
		 * Constant names are persisted as strings by changeReadModeTo(), so their spelling is part
		 * of the stored format.
		 */
		Read, Scroll, Select, Edit, AutoScroll
	}

	public boolean isCartoonDanmuOpened() {
		return mEnableDanmu;
	}

	public void changeCartoonDanmu(boolean openDanmu) {
		mEnableDanmu = openDanmu;
		Util.setSetting(prefs, "bookCartoon_danmu", openDanmu);
	}

	/**
	 * Persists under the same key load() reads through Util.getIntValue, default 5.
	 */
	public void changeEbk3CacheChapLen(int charLen) {
		mEbk3CacheChapLen = charLen;
		Util.setSetting(prefs, "Ebk3CacheChapLen", mEbk3CacheChapLen);
	}

	public void changeAutoCloud(boolean enable) {
		mEnableAutoCloud = enable;
		Util.setSetting(prefs, "AutoCloudSysch",
				mEnableAutoCloud);
	}

	public void enableCartoonDoubleClickZoom(boolean enable) {
		mCartoonDoubleClickZoomable = enable;
		Util.setSetting(prefs, "DclickZoomable",
				mCartoonDoubleClickZoomable);
	}

	public void enableCartoonNetworkAlert(boolean enable) {
		mCartoonNetAlertEnable = enable;
		Util.setSetting(prefs, "cartoon_net_alert",
				mCartoonNetAlertEnable);
	}

	public void enableCartoonSensorEnable(boolean enable) {
		mCartoonSensorEnable = enable;
		Util.setSetting(prefs, "SensorEnable",
				mCartoonSensorEnable);
	}

	/**
	 * Cartoon and comic read modes are separate keys, both defaulting to 0.
	 */
	public void setCartoonReadMode(int mode) {
		mCartoonReadMode = mode;
		Util.setSetting(prefs, "CartoonReadMode",
				mCartoonReadMode);
	}

	public void setComicReadMode(int mode) {
		mComicReadMode = mode;
		Util.setSetting(prefs, "ComicReadMode",
				mComicReadMode);
	}

	/**
	 * load() defaults this to 3 when never set.
	 */
	public void setBookShelfSortMode(int mode) {
		mBookShelfSortMode = mode;
		Util.setSetting(prefs, "BookShelfSortMode",
				mBookShelfSortMode);
	}

	public void changeBitmapEdger(boolean enable) {
		mEnableBitmapEdger = enable;
		Util.setSetting(prefs, "BitmapEdger",
				mEnableBitmapEdger);
	}

	public void changeEpubFont(boolean enable) {
		mEnableEpubChangeFont = enable;
		Util.setSetting(prefs, "EpubChangeFont",
				mEnableEpubChangeFont);
	}

	public void changeSendIdeaOnlyForself(boolean enable) {
		mEnableSendIdeaOnlyForself = enable;
		Util.setSetting(prefs, "setting_sendidea_onlyforself", mEnableSendIdeaOnlyForself);
	}
	public void changeHVLayout(boolean enable) {
		mIsVLayout = enable;
		Util.setSetting(prefs, "KEY_HVLAYOUT", enable);
	}
	public void changeLanguage(boolean enable) {
		mLanguage = enable;
		Util.setSetting(prefs, "KEY_LANGUAGE", enable);
	}
	
	/**
	 * Stores the night theme file name that load() reads from "KEY_READ_NIGHT_PATH".
	 */
	public void changeReadNight(String theme_url) {
		mReadNightStyleFile = theme_url;
		Util.setSetting(prefs, "KEY_READ_NIGHT_PATH", theme_url);
	}
	
	public void changeProtectEyes(boolean protectEyes) {
		mProtectEyes = protectEyes;
		Util.setSetting(prefs, "KEY_PROTECT_EYES_MODE", protectEyes);
	}
	public void changeProtectEyesPop(boolean show) {
		mProtectEyesPop = show;
		Util.setSetting(prefs, "KEY_PROTECT_EYES_POP", show);
	}
	
	public void changeProtectEyesColor(int color) {
		mProtectEyesColor = color;
		Util.setSetting(prefs, "KEY_PROTECT_EYES_COLOR",
				color);
	}
	
	public void changeProtectEyesIntensity(int color) {
		mProtectEyesIntensity = color;
		Util.setSetting(prefs, "KEY_PROTECT_EYES_INTENSITY",
				color);
	}
	
	public void changeProtectEyesDim(int color) {
		mProtectEyesDim = color;
		Util.setSetting(prefs, "KEY_PROTECT_EYES_DIM",
				color);
	}
	
	/**
	 * Restores the three protect-eyes values through their setters, so each default is also
	 * written to prefs. The mode and pop-up flags are left alone.
	 */
	public void recoveryProtectEyesSetting() {
		changeProtectEyesColor(DEFAULT_PROTECT_EYES_COLOR);
		changeProtectEyesIntensity(DEFAULT_PROTECT_EYES_INTENSITY);
		changeProtectEyesDim(DEFAULT_PROTECT_EYES_DIM);
	}
}
