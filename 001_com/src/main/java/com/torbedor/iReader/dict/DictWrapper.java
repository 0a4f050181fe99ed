/*
 * Static facade that forwards each call unchanged to one shared WordSearchApi, a DictSearchEngine
 * by default.
 */
package com.torbedor.iReader.dict;

import app.dict.DictSearchEngine;
import app.dict.WordSearchApi;

public class DictWrapper {
    /**
     * Public and mutable, so assigning another implementation redirects every method here.
     */
    public static WordSearchApi provider = new DictSearchEngine();

    public static void pronounceWord(String word) {
        provider.queryWordPreview(word);
    }

    public static String generateBaikeSearchUrl(String word) {
        return provider.generateBaikeSearchUrl(word);
    }

    public static String generateIcibaSearchUrl(String word) {
        return provider.buildWordUrl(word);
    }

    public static void translateWord(String word, TranslateWordListener listener) {
        provider.translateWord(word, listener);
    }

    /**
     * Passes the data directory and whether it is zipped to the provider's setDataRoot.
     */
    public static void initDict(String dir, boolean isZip) {
        provider.setDataRoot(dir, isZip);
    }
}
