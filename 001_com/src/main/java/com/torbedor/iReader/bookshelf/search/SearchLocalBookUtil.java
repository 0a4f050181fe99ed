/*
 * Formats stored progress fractions as percentage text and builds lowercase pinyin search keys
 * from local book names, so shelf search can match them.
 */
package com.torbedor.iReader.bookshelf.search;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;

import java.text.DecimalFormat;
import java.util.ArrayList;

import pinyin.PinyinHelper;

public class SearchLocalBookUtil {
    public static DecimalFormat percentFormat = new DecimalFormat("0.00");
    public static DecimalFormat integerFormat = new DecimalFormat("0");

    /**
     * Scales the fraction by 100 and keeps two decimals, so 0.1234f gives "12.34". A null value
     * throws inside the try and falls back to "0.00".
     */
    public static String formatPercent(Float value) {
        try {
            if (((double)value.floatValue()) == 0) {
                return "0.00";
            }
            else {
                return SearchLocalBookUtil.percentFormat.format(((double)(value.floatValue() * 100f)));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return "0.00";
    }

    /**
     * Null or empty names give "", and so does a null or empty token list. The name has its
     * quotation marks stripped before tokenizing, and the joined result is lowercased so that
     * searches compare without case.
     */
    public static String getPinYin(String bookName) {
        if(TextUtils.isEmpty(bookName)) {
            return "";
        }
        String bookNoQuotation = PATH.getBookNameNoQuotation(bookName);
        ArrayList<PinyinHelper.PinyinToken> tokens = PinyinHelper.getInstance().getPinyinTokens(bookNoQuotation);
        StringBuilder pinyin_name = new StringBuilder();
        if(tokens != null && tokens.size() > 0) {
            for(PinyinHelper.PinyinToken name_pinyin : tokens) {
                // type 2 marks a token that has a pinyin spelling
                if(2 == name_pinyin.type) {
                    pinyin_name.append(name_pinyin.pinyin);
                }
                else {
                    pinyin_name.append(name_pinyin.text);
                }
            }
        }

        return pinyin_name.toString().toLowerCase();
    }
}
