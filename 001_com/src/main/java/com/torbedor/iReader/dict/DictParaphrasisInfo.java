package com.torbedor.iReader.dict;

/**
 * A dictionary entry: English phonetics with parts of speech and meanings (mYbsInfos), English
 * word forms (mBxInfo), and Chinese character meanings (mCCInfo, or several in mCCInfos).
 */
public class DictParaphrasisInfo {
    public DictYbsInfo[] mYbsInfos;
    public DictBxInfo mBxInfo;
    public CCMeanInfo mCCInfo;
    public CCMeanInfo[] mCCInfos;

    /**
     * Phonetics of a word (American, British, other) and its parts of speech.
     */
    public class DictYbsInfo {
        public String mKkFy;
        public String mDjFy;
        public String mCoFy;
        public DictCxsInfo[] mCxsInfo;
    }

    /**
     * One part of speech and its meanings.
     */
    public class DictCxsInfo {
        public String mCx;
        public String[] mJxs;
    }

    /**
     * Word forms, each a "; "-joined list.
     */
    public class DictBxInfo {
        public String mPast;
        public String mIng;
        public String mDone;
        public String mThird;
        public String mPl;
        public String mEr;
        public String mEst;
    }

    /**
     * A Chinese character or word.
     */
    public class CCMeanInfo {
        public int mType;
        public String mRadical;
        public String mCompose;
        public String mStrokes;
        public String mWord;
        public String mWubi;
        public String mStructure;
        public CCSpell[] mSpells;
    }

    /**
     * One reading of a Chinese character or word with its meanings.
     */
    public class CCSpell {
        public String mSpell;
        public String mPhrase;
        public String[] mMeans;
        public String mAntonym;
        public String mSynonym;
        public String[] mWords;
        public String mSentences;
        public String mUsage;
    }
}
