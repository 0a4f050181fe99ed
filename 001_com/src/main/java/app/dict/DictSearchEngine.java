/*
 * Looks up words through a native dictionary engine, turns its JSON replies into
 * DictParaphrasisInfo objects, and builds web search URLs for a word. setDataRoot must run first:
 * it sets the dict, xml and voice paths and creates the engine, and until then every query is
 * skipped. translateWord and queryWordPreview both send the trimmed, lower-cased word to the
 * engine with a WordCallback. Result code 0 carries dictionary JSON, which parseDictJson splits
 * into phonetic, part, word-form and Chinese-character sections for the listener. Result code 1
 * carries voice JSON, whose base64 audio is written to voicePath and played.
 */
package app.dict;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import callback.ResultCallback;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.TranslateWordListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dictengine.SearchEngineClient;

/**
 * One instance holds the engine and the paths it was initialised with, and WordCallback reaches
 * back to that same instance for parsing and playback.
 */
public class DictSearchEngine implements WordSearchApi {
    public DictSearchEngine() {
    }

    /**
     * The default paths sit under the external storage root and are resolved once when the class
     * loads; setDataRoot replaces the instance copies, not these constants.
     */
    public static final String STORAGE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String XML_DIR = STORAGE_ROOT + File.separator + "searchword/xml";
    public static final String DICT_DIR = STORAGE_ROOT + File.separator + "searchword/dict";
    public static final String VOICE_FILE = STORAGE_ROOT + File.separator + "searchword/voice/viki.amr";
    /**
     * Passed unchanged to the engine's init call.
     */
    public static final long APP_ID = 69425876;
    /**
     * Null until setDataRoot runs initEngine; every query method checks it and does nothing while
     * it is null.
     */
    public SearchEngineClient engine;
    public String dictPath = DICT_DIR;
    public String xmlPath = XML_DIR;
    public String voicePath = VOICE_FILE;
    /**
     * Only translateWord reads this: true sends -1 as the engine's fifth query argument, and false
     * sends 1.
     */
    public boolean fuzzyMatch = false;

    @Override
    public void setDataRoot(String sDataRoot, boolean bFuzzy) {
        fuzzyMatch = bFuzzy;
        dictPath = sDataRoot + File.separator + "dict";
        xmlPath = sDataRoot + File.separator + "xml";
        voicePath = sDataRoot + File.separator + "voice/viki.amr";
        initEngine();
    }

    @Override
    public String buildWordUrl(String sWord) {
        sWord = (sWord == null ? "" : sWord).trim();
        return "http://wap.iciba.com/cword/" + Uri.encode(sWord);
    }

    @Override
    public void queryWordPreview(String sWord) {
        queryWordOnline(sWord);
    }

    @Override
    public String generateBaikeSearchUrl(String sWord) {
        sWord = (sWord == null ? "" : sWord).trim();
        return String.format("http://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(sWord));
    }

    @Override
    public void translateWord(String sWord, TranslateWordListener translateWordListener) {
        queryTranslation(sWord, translateWordListener);
    }

    /**
     * A null word throws at trim inside the try and is swallowed, as is any engine error, so the
     * caller gets no signal.
     */
    private void queryWordOnline(String sWord) {
        try {
            if (engine != null) {
                engine.query(sWord.trim().toLowerCase(), 1, 0, null, -1, new WordCallback(null));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes 0 and 1 where queryWordOnline passes 1 and 0, and takes the last numeric argument
     * from fuzzyMatch; an exception here is swallowed, so the listener is not told.
     */
    private void queryTranslation(String sWord, TranslateWordListener translateWordListener) {
        try {
            if (engine != null) {
                engine.query(sWord.trim().toLowerCase(), 0, 1, null, (fuzzyMatch ? -1 : 1), new WordCallback(translateWordListener));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Routes engine results by code: 0 is parsed as dictionary JSON and 1 as voice JSON, while any
     * other code or any non-String result is ignored.
     */
    public class WordCallback implements ResultCallback {
        /**
         * May be null, as queryWordOnline passes it; parsing then still happens, but nobody is
         * notified.
         */
        public final TranslateWordListener listener;

        public WordCallback(TranslateWordListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(Object oResult, int resultCode) {
            if (resultCode == 0) {
                if (oResult != null && oResult instanceof String) {
                    String jsonResult = (String) oResult;
                    DictParaphrasisInfo dictParaphrasisInfo = parseParaphrase(DictSearchEngine.this, jsonResult);
                    if (listener != null) {
                        // A null parse means empty input, a status other than 1, or a JSON error,
                        // and all of these report TranslateError.
                        if (dictParaphrasisInfo == null) {
                            listener.TranslateError();
                        } else {
                            listener.TranslateOk(dictParaphrasisInfo);
                        }
                    }
                }
            } else if (1 == resultCode) {
                if (oResult != null && oResult instanceof String) {
                    String wordVoiceJson = (String) oResult;
                    try {
                        JSONObject wordVoiceJsonObject = new JSONObject(wordVoiceJson);
                        int wordVoiceStatus = wordVoiceJsonObject.getInt("status");
                        // The dictionary path needs a status of exactly 1, but voice JSON is
                        // rejected only when the status is 0; a missing status throws and lands in
                        // the catch.
                        if (wordVoiceStatus == 0) {
                            return;
                        }
                        // message.baseInfo must exist or the catch is taken, and only a type of 2
                        // leads to playback.
                        JSONObject baseObject = wordVoiceJsonObject.getJSONObject("message").getJSONObject("baseInfo");
                        if (2 == wordVoiceJsonObject.getInt("type")) {
                            DictSearchEngine.handleVoice(DictSearchEngine.this, baseObject, wordVoiceJson);
                        } else {
                            wordVoiceJsonObject.getInt("type");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * These two static bridges let WordCallback call the private parseDictJson and playVoiceData
     * on a given instance.
     */
    public static DictParaphrasisInfo parseParaphrase(DictSearchEngine o, String jsonResult) {
        return o.parseDictJson(jsonResult);
    }

    public static void handleVoice(DictSearchEngine o, JSONObject baseObject, String wordVoiceJson) {
        o.playVoiceData(baseObject, wordVoiceJson);
    }

    /**
     * Joins an array field with "; " between items: ["went"] gives "went" and ["a","b","c"] gives
     * "a; b; c"; a missing or empty field gives "" rather than null.
     */
    private String joinJsonArray(JSONObject jo, String field) throws JSONException {
        JSONArray array = jo.optJSONArray(field);
        if (array == null || array.length() <= 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length() - 1; i++) {
            sb.append(array.get(i));
            sb.append("; ");
        }
        return sb.append(array.get(array.length() - 1)).toString();
    }

    /**
     * Fills dictInfo.mBxInfo with the seven word-form fields, each joined by joinJsonArray, so any
     * absent form becomes an empty string.
     */
    private void parseExchange(JSONObject exchange, DictParaphrasisInfo dictInfo) throws JSONException {
        DictParaphrasisInfo bxInfo = new DictParaphrasisInfo();
        // DictBxInfo is an inner class, so a throwaway DictParaphrasisInfo serves as its enclosing
        // instance, and the result is stored on dictInfo rather than on that throwaway; the other
        // parsers repeat this pattern.
        dictInfo.mBxInfo = bxInfo.new DictBxInfo();
        dictInfo.mBxInfo.mPast = joinJsonArray(exchange, "word_past");
        dictInfo.mBxInfo.mIng = joinJsonArray(exchange, "word_ing");
        dictInfo.mBxInfo.mDone = joinJsonArray(exchange, "word_done");
        dictInfo.mBxInfo.mThird = joinJsonArray(exchange, "word_third");
        dictInfo.mBxInfo.mPl = joinJsonArray(exchange, "word_pl");
        dictInfo.mBxInfo.mEr = joinJsonArray(exchange, "word_er");
        dictInfo.mBxInfo.mEst = joinJsonArray(exchange, "word_est");
    }

    private void parseCcMean(JSONObject ccmeanJo, DictParaphrasisInfo dictInfo) throws JSONException {
        DictParaphrasisInfo ccInfo = new DictParaphrasisInfo();
        DictParaphrasisInfo.CCMeanInfo mean = ccInfo.new CCMeanInfo();

        // type is required: getInt throws if it is missing or not numeric, and that makes
        // parseDictJson return null; the other fields use optString and fall back to empty
        // strings.
        mean.mType = ccmeanJo.getInt("type");
        mean.mRadical = ccmeanJo.optString("radical");
        mean.mCompose = ccmeanJo.optString("compose");
        mean.mStrokes = ccmeanJo.optString("strokes");
        mean.mWord = ccmeanJo.optString("word");
        mean.mWubi = ccmeanJo.optString("wubi");
        mean.mStructure = ccmeanJo.optString("structure");

        // Without a spells array, mSpells is left unset.
        JSONArray spellsJa = ccmeanJo.optJSONArray("spells");
        if (spellsJa != null) {
            mean.mSpells = parseCcSpells(spellsJa);
        }

        dictInfo.mCCInfo = mean;
    }

    /**
     * Builds one CCSpell per array element, in order; getJSONObject throws on an element that is
     * not an object, which aborts the whole parse.
     */
    private DictParaphrasisInfo.CCSpell[] parseCcSpells(JSONArray spellsJa) throws JSONException {
        List<DictParaphrasisInfo.CCSpell> spellList = new LinkedList<DictParaphrasisInfo.CCSpell>();
        for (int i = 0; i < spellsJa.length(); i++) {
            DictParaphrasisInfo innerInfo = new DictParaphrasisInfo();
            DictParaphrasisInfo.CCSpell spell = innerInfo.new CCSpell();

            JSONObject jo = spellsJa.getJSONObject(i);
            spell.mSpell = jo.optString("spell");
            spell.mPhrase = jo.optString("phrase");

            JSONArray arr = jo.optJSONArray("means");
            // means and words are copied only when present and non-empty; otherwise the arrays
            // stay unset rather than empty.
            if (arr != null && arr.length() > 0) {
                spell.mMeans = new String[arr.length()];
                for (int j = 0; j < arr.length(); j++) {
                    String tmp = arr.getString(j);
                    spell.mMeans[j] = tmp;
                }
            }

            spell.mAntonym = jo.optString("antonym");
            spell.mSynonym = jo.optString("synonym");

            arr = jo.optJSONArray("words");
            if (arr != null && arr.length() > 0) {
                spell.mWords = new String[arr.length()];
                for (int j = 0; j < arr.length(); j++) {
                    String tmp = arr.getString(j);
                    spell.mWords[j] = tmp;
                }
            }

            spell.mSentences = jo.optString("sentences");
            spell.mUsage = jo.optString("usage");

            spellList.add(spell);
        }

        return spellList.toArray(new DictParaphrasisInfo.CCSpell[0]);
    }

    /**
     * Turns each parts entry into a DictCxsInfo with its part string in mCx and its means in mJxs;
     * an empty means array gives an empty mJxs, while a missing one leaves mJxs unset.
     */
    private void parseYbsParts(JSONArray partsJa, DictParaphrasisInfo.DictYbsInfo ybsInfo) throws JSONException {
        List<DictParaphrasisInfo.DictCxsInfo> partList = new LinkedList<DictParaphrasisInfo.DictCxsInfo>();
        for (int i = 0; i < partsJa.length(); i++) {
            DictParaphrasisInfo info = new DictParaphrasisInfo();
            DictParaphrasisInfo.DictCxsInfo cx = info.new DictCxsInfo();

            JSONObject jo = partsJa.getJSONObject(i);
            cx.mCx = jo.optString("part");
            JSONArray meanJa = jo.optJSONArray("means");
            if (meanJa != null) {
                List<String> temp = new LinkedList<String>();
                for (int j = 0; j < meanJa.length(); j++) {
                    temp.add(meanJa.getString(j));
                }
                cx.mJxs = temp.toArray(new String[0]);
            }

            partList.add(cx);
        }

        ybsInfo.mCxsInfo = partList.toArray(new DictParaphrasisInfo.DictCxsInfo[0]);
    }

    /**
     * Copies the three phonetic strings, and any missing key becomes an empty string through
     * optString.
     */
    private void parseYbsPhonetic(JSONObject symsJo, DictParaphrasisInfo.DictYbsInfo ybsInfo) {
        ybsInfo.mKkFy = symsJo.optString("ph_am");
        ybsInfo.mDjFy = symsJo.optString("ph_en");
        ybsInfo.mCoFy = symsJo.optString("word_symbol");
    }

    /**
     * Returns null for empty input, for a status other than 1 (a missing status counts as 0), or
     * for any exception on a required key. baseInfo and cc_mean are each optional, so a reply with
     * status 1, a message and neither section still returns an empty DictParaphrasisInfo.
     */
    private DictParaphrasisInfo parseDictJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        DictParaphrasisInfo paraphInfo = new DictParaphrasisInfo();

        try {
            JSONObject baiduJo = new JSONObject(json);
            int status = baiduJo.optInt("status", 0);
            if (status != 1) {
                return null;
            }
            JSONObject msgJo = baiduJo.getJSONObject("message");
            // 处理基本解释
            JSONObject baseJo = msgJo.optJSONObject("baseInfo");
            if (baseJo != null) {
                // When baseInfo is present, its symbols array is required; if it is missing,
                // getJSONArray throws and the whole result becomes null.
                JSONArray symsJa = baseJo.getJSONArray("symbols");
                List<DictParaphrasisInfo.DictYbsInfo> tempYbs = new LinkedList<DictParaphrasisInfo.DictYbsInfo>();
                for (int i = 0; i < symsJa.length(); i++) {
                    DictParaphrasisInfo info = new DictParaphrasisInfo();
                    DictParaphrasisInfo.DictYbsInfo ybsInfo = info.new DictYbsInfo();

                    JSONObject symsJo = symsJa.optJSONObject(i);
                    // Entries that are null or not objects are skipped, so mYbsInfos can be
                    // shorter than symbols.
                    if (symsJo != null) {
                        // 处理音标
                        parseYbsPhonetic(symsJo, ybsInfo);

                        // 处理词性简写数据
                        JSONArray partsJa = symsJo.optJSONArray("parts");
                        if (partsJa != null) {
                            parseYbsParts(partsJa, ybsInfo);
                        }
                        tempYbs.add(ybsInfo);
                    }
                }
                paraphInfo.mYbsInfos = tempYbs.toArray(new DictParaphrasisInfo.DictYbsInfo[0]);

                // 处理exchange
                JSONObject exchange = baseJo.optJSONObject("exchange");
                if (exchange != null) {
                    parseExchange(exchange, paraphInfo);
                }
            }

            // 处理汉语词典
            JSONObject cc_mean = msgJo.optJSONObject("cc_mean");
            if (cc_mean != null) {
                parseCcMean(cc_mean, paraphInfo);
            }
            return paraphInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called only from setDataRoot; the client is built with the app context, then initialised
     * with the xml and dict paths, and any exception is swallowed.
     */
    private void initEngine() {
        try {
            engine = new SearchEngineClient(APP.getAppContext());
            engine.init(xmlPath, dictPath, APP_ID, false);
            engine.setOption(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Decodes the base64 voice_data string to an audio file at voicePath and plays it; a missing
     * voice_data throws at once, and nothing is written or played.
     */
    private void playVoiceData(JSONObject musicJo, String response) {
        try {
            String amrBase64 = musicJo.getString("voice_data");
            File amrFile = new File(voicePath);
            // An existing file is deleted before it is rewritten; otherwise the parent directories
            // are created so the output stream can open.
            if (amrFile.exists()) {
                amrFile.delete();
            } else {
                File amrDir = amrFile.getParentFile();
                if (amrDir != null) {
                    amrDir.mkdirs();
                }
            }

            // Write errors are swallowed, and playback is still attempted on whatever file is at
            // voicePath.
            try {
                FileOutputStream amrFout = new FileOutputStream(amrFile);
                try {
                    byte[] amr = Base64.decode(amrBase64.getBytes("ascii"), Base64.DEFAULT);
                    amrFout.write(amr);
                    amrFout.flush();
                } finally {
                    amrFout.close();
                }
            } catch (Exception e) {
            }

            // The player is released when playback completes, or in the catch if setup fails;
            // prepare is synchronous, so this call waits for the file to load.
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.reset();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.setDataSource(voicePath);
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                mp.release();
            }
        } catch (Exception ignore) {
        }
    }
}
