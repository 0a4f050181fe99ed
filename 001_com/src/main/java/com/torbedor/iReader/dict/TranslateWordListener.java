package com.torbedor.iReader.dict;

/**
 * Result of a word translation.
 */
public interface TranslateWordListener {

    void TranslateOk(DictParaphrasisInfo paraphrasisInfo);

    void TranslateError();
}
