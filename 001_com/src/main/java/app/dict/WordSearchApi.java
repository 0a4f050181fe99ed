/*
 * Lookup operations the reader uses: setting up data, building web URLs for a word, previewing,
 * and translating.
 */
package app.dict;

import com.torbedor.iReader.dict.TranslateWordListener;

public interface WordSearchApi {

    void setDataRoot(String sDataRoot, boolean bFuzzy);
    String buildWordUrl(String sWord);
    void queryWordPreview(String sWord);
    String generateBaikeSearchUrl(String sWord);

    void translateWord(String sWord, TranslateWordListener translateWordListener);

}
