/*
 * Static paths and helpers for downloads. They hold the shared sequence counter, the root folders
 * for market downloads and cached icons, the database location and a one-decimal number format.
 * Helper methods build file paths from a URL or name.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDownloadConfig {
    /**
     * Counts up from 0; incrementAndGet hands out 1 for the first FileDownload, then 2, and so on.
     */
    public static final AtomicInteger SequenceGenerator = new AtomicInteger();

    public static final String DOWNLOAD_ROOT_PATH = PATH.getMarketDir();

    public static final String DOWNLOAD_ROOT_ICON_PATH = PATH.getCacheDir();

    /**
     * 下载存储数据库文件
     */
    public static final String DOWNLOAD_DB_PATH = PATH.getMarketDir() + "DB_FileDownload_1119.db";
    /**
     * Pattern "0.0" always shows one fractional digit, so 3.14159 becomes "3.1" and 2 becomes
     * "2.0".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * 根据url 的 hashCode 创建图片存储的路径
     */
    public static final String getDownloadFullIconByUrlPath(String url) {
        // Null or empty input returns an empty string instead of a path. String.hashCode may be
        // negative, which puts a leading minus sign in the file name.
        if (url == null || url.equals("")) {
            return "";
        }
        String path = DOWNLOAD_ROOT_ICON_PATH + url.hashCode();
        return path;
    }

    public static final String getDownloadFullIconPath(String url) {
        if (url == null || url.equals("")) {
            return "";
        }
        // The MD5 of the URL is used as the file name, unlike the two hashCode variants, which
        // produce the same path as each other.
        String path = DOWNLOAD_ROOT_ICON_PATH + MD5.getMD5(url);
        return path;
    }

    public static final String getDownloadFullIconPathHashCode(String url) {
        if (url == null || url.equals("")) {
            return "";
        }
        String path = DOWNLOAD_ROOT_ICON_PATH + url.hashCode();
        return path;
    }

    public static final String getDownloadFullPath(String input) {
        if (input == null || input.equals("")) {
            return "";
        }

        // APK names get an "i" appended, so "a.apk" becomes root + "a.apki", and a name already
        // ending in "apki" is left as it is.
        boolean isEnd = FILE.isApk(input);
        String out = DOWNLOAD_ROOT_PATH + input;
        if(isEnd){
            if (!out.endsWith("apki")) {
                out += "i";
            }
        }
        return out;

    }

    /**
     * Joins the name to the download root with no empty check and no APK suffix handling.
     */
    public static final String getDownloadFullPathFix(String input) {
        String out = DOWNLOAD_ROOT_PATH + input;
        return out;

    }


    /**
     * The name is used as given, with ".ttf" appended, under the font directory.
     */
    public static final String getFontUnzipDstPath(String url) {
        if (url == null || url.equals("")) {
            return "";
        }
        return PATH.getFontDir() + url + ".ttf";
    }

    public static final String getSkinUnzipDstPath(String url) {
        if (url == null || url.equals("")) {
            return "";
        }
        return PATH.getSkinDir() + url;
    }
}
