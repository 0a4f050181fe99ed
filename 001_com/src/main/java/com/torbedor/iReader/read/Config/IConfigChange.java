/*
 * Declares callbacks for changes to reading settings: colours, background image, brightness, fonts
 * and text size, spacing and padding, bars and notes, and the style, theme or layout in use.
 * Implementers receive each change as a separate call with its new value. No implementation
 * appears here, so the effect of each call depends on the class that implements it.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.reject.VersionCode;

public abstract interface IConfigChange
{
    public abstract void bgColorTo(int color);

    public abstract void bgImgTo(String image);

    /**
     * 亮度
     */
    public abstract void brightnessTo(float value);

    public abstract void enableAutoBrightness(boolean enable);
    
    /**跟随系统亮度级别*/
    @VersionCode(11600)
    public abstract void enableBrightnessFollowSys(boolean enable);
    
    public abstract void enableNeightAutoBrightness(boolean enable);
    
    /**笔记默认私密状态*/
    @VersionCode(11600)
    public abstract void enableNoteDefaultPrivate(boolean enable);
    
    public abstract void enableRealBook(boolean enable);
    
    /**
     * 阅读进度页头尾可见
     */
    public abstract void enableShowInfoBar(boolean enable);
    
    /**所有人可见*/
    @VersionCode(11600)
    public abstract void enableShowPublicNote(boolean enable);

    public abstract void enableShowSysBar(boolean enable);
    
    /**页头时间电池可见*/
    @VersionCode(11600)
    public abstract void enableShowTimeBattery(boolean enable);

    public abstract void fontColorTo(int color);

    public abstract void fontFamilyTo(String fontFamily, int type);

    public abstract void indentCharTo(float indent);

    /**
     * Passes the layout name together with a numeric value and the current night-mode state in one
     * call.
     */
    public abstract void layoutTo(String layout, int value, boolean isNightMode);

    public abstract void lineSpaceTo(float lineSpace);

    public abstract void neightBrightnessTo(float brightness);

    public abstract void paddingLRTo(int padding, boolean flag);

    public abstract void paddingTBTo(int padding, boolean flag);

    public abstract void sectSpaceTo(float sectSpace);

    /**
     * Relative size changes take no argument, unlike sizeTo and sizeToLevel, which carry an
     * absolute size or level.
     */
    public abstract void sizeIn();

    public abstract void sizeOut();

    /**
     * 文字大小
     */
    public abstract void sizeTo(int size);
    
    /**
     * 文字大小级别
     */
    public abstract void sizeToLevel(int level);

    public abstract void styleTo(String style);

    public abstract void themeTo(String theme);

    public abstract void useBgImg(boolean enable);
}
