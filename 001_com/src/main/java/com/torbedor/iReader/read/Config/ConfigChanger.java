/*
 * Applies reader-setting changes: each setter records the new value in the read or general config
 * from the ConfigMgr singleton, often mirrors it into the held RenderConfig, and, when a
 * LayoutCore is attached, pushes the matching value to the core and asks it to re-lay out, refresh
 * or reload the turn effect. Several Config_Read calls receive the RenderConfig and fill it in, so
 * the core is fed from that object rather than from the stored config. Without a LayoutCore only
 * stored and render settings change. Padding and enable flags go to the core through two shared
 * private helpers.
 */
package com.torbedor.iReader.read.Config;

import android.app.Activity;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util.InfoBarMetrics;

/**
 * 阅读界面设置改变器，修改各设置值，通知页面配置改变
 */
public class ConfigChanger implements IConfigChange {
    /**
     * Null when built with the no-argument constructor; every push to the core is guarded by a
     * null check, so setters then only update the saved and render settings.
     */
    public LayoutCore layoutCore;
    /**
     * Built once from the read config at construction; setters keep it in step and later push
     * values to the core from here.
     */
    public RenderConfig renderConfig;

    /**
     * Binds the setters to a live layout so changes reach the page as well as the saved config.
     */
    public ConfigChanger(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
        renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    /**
     * Without a core, setters only update configuration objects.
     */
    public ConfigChanger() {
        renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    /**
     * Records the choice, then tells the core 1 for traditional-to-simplified conversion and 0
     * otherwise before re-applying the layout.
     */
    public void changeLauguage(boolean trad2Simp) {
        ConfigMgr.getInstance().getReadConfig().changeLanguage(trad2Simp);
        if (layoutCore != null) {
            layoutCore.setConfigLanguage(trad2Simp ? 1 : 0);
            layoutCore.applyConfigChange();
        }
    }

    /**
     * Pushes the night state to the core. The fine-book state goes first, since LayoutCore reads it
     * when the enable flag is set; the flag is the read config's, with the night bit from night.
     */
    public void enableNightMode(boolean night, boolean isFineBook) {
        if (layoutCore != null) {
            layoutCore.setFineBook(isFineBook);
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            // Only the copy sent to the core is changed: night true sets the night bit and false
            // clears it, while every other bit keeps its read-config value; the stored flag itself
            // is not written here.
            flag = night ? (flag | Config_Read.FLAG_ENABLE_NIGHTMODE) : (flag & ~Config_Read.FLAG_ENABLE_NIGHTMODE);
            layoutCore.setConfigEnableFlag(flag);
        }
    }

    public void changeHVLayout(boolean isVertical) {
        // After the direction is saved and applied, the turn effect is reloaded, the same step
        // turnBookEffectTo uses after changing the effect mode.
        ConfigMgr.getInstance().getReadConfig().changeHVLayout(isVertical);
        if (layoutCore != null) {
            layoutCore.setConfigIsVerticalLayout(isVertical);
            layoutCore.applyConfigChange();
            layoutCore.reloadTurnEffect();
        }
    }

    @Override
    public void enableRealBook(boolean isRealBook) {
    }

    @Override
    public void enableShowInfoBar(boolean isShowInfoBar) {
    }


    @Override
    public void enableShowTimeBattery(boolean isShowTimeBattery) {
        // This setter and the brightness, note and public-note setters below only store the
        // choice; nothing is sent to the core from them.
        ConfigMgr.getInstance().getReadConfig().enableShowTimeBattery(isShowTimeBattery);
    }


    @Override
    public void enableShowPublicNote(boolean isShowPublicNote) {
        ConfigMgr.getInstance().getReadConfig().enableShowPublicNote(isShowPublicNote);
    }


    @Override
    public void enableBrightnessFollowSys(boolean isFollowSys) {
        ConfigMgr.getInstance().getReadConfig().enableBrightnessFollowSys(isFollowSys);
    }


    @Override
    public void enableAutoBrightness(boolean isAutoBrightness) {
        ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(isAutoBrightness);
    }

    @Override
    public void enableNeightAutoBrightness(boolean isNeightAutoBrightness) {
        ConfigMgr.getInstance().getReadConfig().enableNeightAutoBrightness(isNeightAutoBrightness);
    }

    @Override
    public void enableNoteDefaultPrivate(boolean isDefaultPrivate) {
        ConfigMgr.getInstance().getReadConfig().enableNoteDefaultPrivate(isDefaultPrivate);
    }

    @Override
    public void brightnessTo(float brightness) {
        ConfigMgr.getInstance().getReadConfig().changeBrightnessTo(brightness);
    }


    @Override
    public void neightBrightnessTo(float brightness) {
        ConfigMgr.getInstance().getReadConfig().changeNeightBrightnessTo(brightness);
    }


    @Override
    public void sizeToLevel(int level) {

    }


    @Override
    public void useBgImg(boolean isUse) {
        // Only the render setting is toggled here; the stored read config and the core are not
        // updated by this call.
        renderConfig.isUseBgImgPath(isUse);
        refreshLayout(false);
    }


    @Override
    public void sizeIn() {
        // For a current size of 20 this asks for 21; changeFontSizeTo writes the accepted size
        // into renderConfig, and the core is given that value rather than tempNewSize, then
        // refreshes the page with onRefreshPage instead of applyConfigChange.
        int tempNewSize = renderConfig.getFontSize() + 1;
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(tempNewSize, renderConfig);
        if (layoutCore != null) {
            layoutCore.setConfigFontSize(renderConfig.getFontSize());
            layoutCore.onRefreshPage(true);
        }
    }


    @Override
    public void sizeOut() {
        // Mirror of sizeIn: a size of 20 asks for 19, and the core again takes the value read back
        // from renderConfig.
        int tempNewSize = renderConfig.getFontSize() - 1;
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(tempNewSize, renderConfig);
        if (layoutCore != null) {
            layoutCore.setConfigFontSize(renderConfig.getFontSize());
            layoutCore.onRefreshPage(true);
        }
    }


    @Override
    public void sizeTo(int size) {
        // Unlike sizeIn and sizeOut, an absolute size is re-applied through applyConfigChange
        // rather than a page refresh.
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(size, renderConfig);
        if (layoutCore != null) {
            layoutCore.setConfigFontSize(renderConfig.getFontSize());
            layoutCore.applyConfigChange();
        }
    }


    @Override
    public void fontFamilyTo(String fontPath, int lang) {
        // lang 0 selects the main font family; any other value, such as 1, goes to the English
        // font family and its own core setter.
        if (lang == 0) {
            ConfigMgr.getInstance().getReadConfig().changeFontFamilyTo(fontPath, renderConfig);
            if (layoutCore != null) {
                layoutCore.setConfigFontFamily(renderConfig.getFontFamily());
                layoutCore.applyConfigChange();
            }
        } else {
            ConfigMgr.getInstance().getReadConfig().changeFontEnFamilyTo(fontPath, renderConfig);
            if (layoutCore != null) {
                layoutCore.setConfigFontEnFamily(renderConfig.getFontEnFamily());
                layoutCore.applyConfigChange();
            }
        }
        Activity_BookBrowser_TXT.sUnusedFlag = true;
        // Runs after either branch, with or without a core attached.
        TaskMgr.getInstance().addFeatureTask(5);
    }

    @Override
    public void fontColorTo(int color) {
        // The color is written to both the stored config and renderConfig so later pushes from
        // renderConfig carry it.
        ConfigMgr.getInstance().getReadConfig().changeFontColor(color);
        renderConfig.setFontColor(color);
        if (layoutCore != null) {
            ConfigMgr.getInstance().getReadConfig().isNightMode();
            layoutCore.setConfigFontColor(renderConfig.getFontColor());
            layoutCore.applyConfigChange();
        }
    }


    @Override
    public void lineSpaceTo(float zoom) {
        // Only renderConfig changes; the inner line spacing is half the line spacing, so a zoom of
        // 1.2 gives 0.6.
        renderConfig.setLineSpace(zoom);
        if (layoutCore != null) {
            layoutCore.setConfigLineSpacePer(renderConfig.getLineSpace());
            layoutCore.setConfigLineSpaceInnerPer(renderConfig.getLineSpace() * 0.5f);
            layoutCore.applyConfigChange();
        }
    }


    @Override
    public void sectSpaceTo(float zoom) {
        // Unlike line spacing, the inner section spacing is the same value as the section spacing.
        renderConfig.setSectSapce(zoom);
        if (layoutCore != null) {
            layoutCore.setConfigSectSpacePer(renderConfig.getSectSpace());
            layoutCore.setConfigSectSpaceInnerPer(renderConfig.getSectSpace());
            layoutCore.applyConfigChange();
        }
    }


    @Override
    public void paddingLRTo(int padding, boolean isPortraitScreen) {
        // The local variable is the same object as the field. The screen flag is passed on as
        // applyPadding's isEnterReader argument, which when true keeps the configured top and
        // bottom padding.
        RenderConfig renderConfig = getRenderConfig();
        renderConfig.setPaddingLeft(padding);
        renderConfig.setPaddingRight(padding);
        this.applyPadding(isPortraitScreen);
    }


    @Override
    public void paddingTBTo(int padding, boolean isPortraitScreen) {
        RenderConfig renderConfig = getRenderConfig();
        renderConfig.setPaddingTop(padding);
        renderConfig.setPaddingBottom(padding);
        this.applyPadding(isPortraitScreen);
    }


    @Override
    public void bgImgTo(String path) {
        ConfigMgr.getInstance().getReadConfig().changeBgImage(path);
        // A null path turns image use off; the core then receives the color, the path and the use
        // flag together.
        renderConfig.isUseBgImgPath(path == null ? false : true);
        renderConfig.setBgImgPath(path);
        if (layoutCore != null) {
            layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
        }
    }


    @Override
    public void bgColorTo(int color) {
        // Night state is read before and after the color change; the enable flag and background
        // are always pushed, but the full re-layout runs only when the color flips night mode, for
        // example from false to true.
        boolean tempIsNightOld = ConfigMgr.getInstance().getReadConfig().isNightMode();
        ConfigMgr.getInstance().getReadConfig().changeBgColor(color);
        renderConfig.isUseBgImgPath(false);
        renderConfig.setBgColor(color);
        if (layoutCore != null) {
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            boolean tempIsNightNew = ConfigMgr.getInstance().getReadConfig().isNightMode();
            layoutCore.setConfigEnableFlag(flag);
            layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            if (tempIsNightNew != tempIsNightOld)
                layoutCore.applyConfigChange();
        }

    }


    @Override
    public void styleTo(String style) {
        // changeStyleTo fills line and section spacing into renderConfig; the core gets them as in
        // lineSpaceTo and sectSpaceTo plus the current enable flag, with no applyConfigChange call
        // here.
        ConfigMgr.getInstance().getReadConfig().changeStyleTo(style, renderConfig);
        if (layoutCore != null) {
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            layoutCore.setConfigLineSpacePer(renderConfig.getLineSpace());
            layoutCore.setConfigLineSpaceInnerPer(renderConfig.getLineSpace() * 0.5f);
            layoutCore.setConfigSectSpacePer(renderConfig.getSectSpace());
            layoutCore.setConfigSectSpaceInnerPer(renderConfig.getSectSpace());

            layoutCore.setConfigEnableFlag(flag);
            LOG.E("LOG", "LineSpace:" + renderConfig.getLineSpace() + ",SectSpace:" + renderConfig.getSectSpace());
        }
    }

    @Override
    public void themeTo(String style) {
        // The theme sets background and font color in renderConfig; both are pushed along with the
        // enable flag before one re-layout.
        ConfigMgr.getInstance().getReadConfig().changeThemeTo(style, renderConfig);
        if (layoutCore != null) {
            layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            layoutCore.setConfigFontColor(renderConfig.getFontColor());
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            layoutCore.setConfigEnableFlag(flag);
            layoutCore.applyConfigChange();
        }
    }

    @Override
    public void layoutTo(String theme, int screenSize, boolean isPortraitScreen) {
        // changeLayoutTo updates renderConfig first so applyPadding sends the new padding values.
        ConfigMgr.getInstance().getReadConfig().changeLayoutTo(theme, screenSize, renderConfig);
        applyPadding(isPortraitScreen);
    }

    public void readModeTo(Config_Read.ReadMode mode) {
        ConfigMgr.getInstance().getReadConfig().changeReadModeTo(mode);
    }

    public void readerSkinTo(String skin) {
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skin);
    }

    public void autoScrollSpeedTo(int speed) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollSpeedTo(speed);
    }

    public void autoScrollEffectTo(int effect) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollEffectTo(effect);
    }


    public void turnBookEffectTo(int effect) {
        // The feature task is queued only when the effect differs from the stored mode, so this
        // check must come before changeTurnBookEffectTo overwrites it.
        if (effect != ConfigMgr.getInstance().getReadConfig().mBookEffectMode) {
            TaskMgr.getInstance().addFeatureTask(12);
        }
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(effect);

        if (layoutCore != null && renderConfig != null) {
            // For effect 1 the background is re-sent to the core before the effect mode is set and
            // the effect reloaded.
            if (effect == 1) {
                layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            }
        }
        if (layoutCore != null) {
            layoutCore.setConfigEffectMode(effect);
            layoutCore.reloadTurnEffect();
        }
    }


    public void ebk3CacheChapLenTo(int len) {
        ConfigMgr.getInstance().getReadConfig().changeEbk3CacheChapLen(len);
    }


    public void enableMsgBanner(boolean isOpen) {
        // Settings from here down to recentListSortTypeTo go only to the general or read config
        // and never reach the core.
        ConfigMgr.getInstance().getGeneralConfig().changeMsgBanner(isOpen);
    }


    public void enableCloud(boolean isOpen) {
        ConfigMgr.getInstance().getReadConfig().changeAutoCloud(isOpen);
    }


    public void disableOnlineCover(boolean isDisable) {
        ConfigMgr.getInstance().getGeneralConfig().disableOnlineCover(isDisable);
    }


    public void disableBookShelfCoverFlow(boolean isDisable) {
        ConfigMgr.getInstance().getGeneralConfig().disableBookShelfCoverFlow(isDisable);
    }


    public void disableAnimation(boolean isDisable) {
        ConfigMgr.getInstance().getGeneralConfig().disableAnimation(isDisable);
    }

    public void enablePushSwitch(boolean isEnable) {
        ConfigMgr.getInstance().getGeneralConfig().changePush(isEnable);
    }

    public void enablePushCalendarSwitch(boolean isEnable) {
        ConfigMgr.getInstance().getGeneralConfig().changePushCalendar(isEnable);
    }


    public void recentListSortTypeTo(int sortType) {
        ConfigMgr.getInstance().getGeneralConfig().changeRecentListSortTypeTo(sortType);
    }


    public void enableShowPositionByPage(boolean isPage) {
        ConfigMgr.getInstance().getReadConfig().enableShowPositionByPage(isPage);
    }


    public void enableShowLastLine(boolean isShowLastLine) {
        ConfigMgr.getInstance().getReadConfig().enableShowLastLine(isShowLastLine);
    }


    public void enableShowBatteryNumber(boolean isShowBatteryNumber) {
        ConfigMgr.getInstance().getReadConfig().enableShowBatteryNumber(isShowBatteryNumber);
    }


    public void screenDirectionTo(int direction) {
        ConfigMgr.getInstance().getReadConfig().changeScreenDirctionTo(direction);
    }


    public void layoutModeTo(int mode) {
        // The layout mode updates renderConfig through the read config, but nothing is pushed to
        // the core here.
        ConfigMgr.getInstance().getReadConfig().changeLayoutModeTo(mode, renderConfig);
    }


    public void enableVolumeKey(boolean volumeFlip) {
        ConfigMgr.getInstance().getReadConfig().enableVolumeKey(volumeFlip);
        // Re-sends the full enable flag so the core sees the new bit; the same pattern follows for
        // two-page, OpenGL, full-screen, immersive and system-bar changes.
        applyEnableFlag();
    }


    public void customLightUpTimeTo(int time) {
        ConfigMgr.getInstance().getReadConfig().changeCustomLightUpTimeTo(time);
    }


    public void enableCustomLightUp(boolean customLightUp) {
        ConfigMgr.getInstance().getReadConfig().enableCustomLightUp(customLightUp);

    }


    public void enableRestMind(boolean restMind) {
        ConfigMgr.getInstance().getReadConfig().enableRestMind(restMind);
    }


    public void restMindTimeTo(int time) {
        ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(time);
    }


    public void restReadProgressModeTo(int mode) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgressModeTo(mode);
    }


    public void restReadProgStyleTo(int style) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgStyleTo(style);
    }


    public void enableTwoPage(boolean isTwo) {
        ConfigMgr.getInstance().getReadConfig().enableTwoPage(isTwo);
        applyEnableFlag();
    }


    public void enableOpenGL(boolean isOpenGL) {
        ConfigMgr.getInstance().getReadConfig().enableOpenGL(isOpenGL);
        applyEnableFlag();
    }


    public void enableFullScreenNextPage(boolean isFull) {
        ConfigMgr.getInstance().getReadConfig().enableFullScreenNextPage(isFull);
        applyEnableFlag();
    }


    public void enableShowImmersive(boolean isImmersive) {
        ConfigMgr.getInstance().getReadConfig().enableShowImmersive(isImmersive);
        applyEnableFlag();
    }


    public void enableGlobalRealBook(boolean isRealBook) {
        // The AND can only turn render real-book mode off: true with false gives false, while
        // false with true stays false; the stored config takes the argument as given.
        renderConfig.IsRealBookMode(renderConfig.IsRealBookMode() & isRealBook);
        ConfigMgr.getInstance().getReadConfig().enableRealBook(isRealBook);
        applyEnableFlag();
    }


    public void enableShowTopInfoBar(boolean isShow) {
        // The info-bar state is kept in both renderConfig and the stored config before the enable
        // flag is re-sent.
        renderConfig.setEnableShowTopInfoBar(isShow);
        ConfigMgr.getInstance().getReadConfig().enableShowTopInfoBar(isShow);
        applyEnableFlag();
    }


    public void enableShowBottomInfoBar(boolean isShow) {
        renderConfig.setEnableShowBottomInfoBar(isShow);
        ConfigMgr.getInstance().getReadConfig().enableShowBottomInfoBar(isShow);
        applyEnableFlag();

    }


    public void enableGlobalIndent(boolean isIndent) {
        // Indent is stored and mirrored into renderConfig with no core call.
        renderConfig.setEnableIndent(isIndent);
        ConfigMgr.getInstance().getReadConfig().enableIndent(isIndent);
    }


    @Override
    public void enableShowSysBar(boolean isShow) {
        ConfigMgr.getInstance().getReadConfig().enableShowSysBar(isShow);
        applyEnableFlag();
    }


    @Override
    public void indentCharTo(float zoom) {
        renderConfig.setIndentWidth(zoom);
        refreshLayout(true);
    }


    public void ttsModeTo(int mode) {
        // TTS settings below are stored in the read config only.
        ConfigMgr.getInstance().getReadConfig().changeTTSModeTo(mode);
    }


    public void ttsSpeedTo(int speed) {
        ConfigMgr.getInstance().getReadConfig().changeTTSSpeedTo(speed);
    }


    public void ttsExitTimeoutTo(int minutes) {
        ConfigMgr.getInstance().getReadConfig().changeTTSExitTimeout(minutes);
    }


    public void ttsRestMindTimeTo(int mode) {
        ConfigMgr.getInstance().getReadConfig().changeTTSRestMindTime(mode);
    }


    public void ttsVoiceLocalTo(String path) {
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceLocalTo(path);
    }


    public void ttsVoiceOnlineTo(String path) {
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceOnlineTo(path);
    }


    public void enableChmZoom(boolean isOpen) {
        ConfigMgr.getInstance().getReadConfig().enableChmZoom(isOpen);
    }


    public void enableAnnotation(boolean isOpen) {
        ConfigMgr.getInstance().getReadConfig().enableAnnotation(isOpen);
    }


    public void enableDebugDrawRenderArea(boolean isOpen) {
        // Debug drawing switches are general-config settings and are not pushed to the core here.
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawRenderArea(isOpen);
    }


    public void enableDebugDrawMarginArea(boolean isOpen) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawMarginArea(isOpen);
    }


    public void enableDebugDrawLineArea(boolean isOpen) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawLineArea(isOpen);
    }


    public void enableDebugDrawSectArea(boolean isOpen) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawSectArea(isOpen);
    }


    public void marginTBTo(int top, int bottom) {
        // Margins are set on renderConfig only; the core is not given them directly by this
        // method.
        renderConfig.setMarginTop(top);
        renderConfig.setMarginBottom(bottom);
        refreshLayout(true);
        Util.pixelToIn(APP.getAppContext(), top);
    }


    public void marginLRTo(int left, int right) {
        renderConfig.setMarginLeft(left);
        renderConfig.setMarginRight(right);
        refreshLayout(true);
        Util.pixelToIn(APP.getAppContext(), left);
    }

    private void refreshLayout(boolean isRepag) {

    }

    /**
     * 根据信息栏、系统栏与导航栏的显示状态设置页面内边距并应用
     */
    private void applyPadding(boolean isEnterReader) {
        // Does nothing without both a core and a render config.
        if (layoutCore != null && renderConfig != null) {
            Config_Read cfg = ConfigMgr.getInstance().getReadConfig();
            Activity curr = APP.getCurrActivity();
            // When the current activity is missing or not an ActivityBase, it is treated as
            // portrait with no navigation bar.
            boolean hasNav = false, isPortrait = true;
            if (curr != null && curr instanceof ActivityBase) {
                hasNav = ((ActivityBase) curr).phoneHasNav();
                isPortrait = ((ActivityBase) curr).isScreenPortrait();
            }
            // The top padding is replaced by the bar height only when metrics are enabled, the
            // screen is portrait, isEnterReader is false and neither the top info bar nor the
            // system bar is shown.
            boolean statusBar = InfoBarMetrics.enabled && !(cfg.mEnableShowTopInfobar || cfg.mEnableShowSysBar || isEnterReader) && isPortrait;
            // The bottom padding is replaced by the bar height only when metrics are enabled, the
            // screen is portrait, isEnterReader is false, and there is no bottom info bar and no
            // navigation bar.
            boolean navBar = InfoBarMetrics.enabled && !(cfg.mEnableShowBottomInfobar || hasNav || isEnterReader) && isPortrait;
            // Landscape without a navigation bar widens the right padding.
            boolean landPadding = InfoBarMetrics.enabled && !hasNav && !isPortrait;

            // The left padding always adds the first inset. With a bar height of 60 the landscape
            // right padding is at least 40: a configured 30 becomes 40, while 50 stays 50.
            layoutCore.setConfigPadding(renderConfig.getPaddingLeft() + InfoBarMetrics.getInsets()[0], statusBar ? InfoBarMetrics.barHeight : renderConfig.getPaddingTop(), landPadding ? Math.max(InfoBarMetrics.barHeight * 2 / 3, renderConfig.getPaddingRight()) : renderConfig.getPaddingRight(), navBar ? InfoBarMetrics.barHeight : renderConfig.getPaddingBottom());
            layoutCore.applyConfigChange();
        }
    }

    /**
     * Pushes the stored enable flag unchanged, then re-lays out; does nothing without a core.
     */
    private void applyEnableFlag() {
        if (layoutCore != null) {
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            layoutCore.setConfigEnableFlag(flag);
            layoutCore.applyConfigChange();
        }
    }


}
