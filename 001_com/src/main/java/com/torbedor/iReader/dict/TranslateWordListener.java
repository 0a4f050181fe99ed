package com.torbedor.iReader.dict;

import android.view.View;

/**
 * Result of a word translation: parsed paraphrases, or a view that shows the result.
 */
public interface TranslateWordListener {

    void TranslateOk(DictParaphrasisInfo paraphrasisInfo);

    void TranslateOk(View view);

    void TranslateError();
}
