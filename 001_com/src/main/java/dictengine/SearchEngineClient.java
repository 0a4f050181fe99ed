// Stand-in for the client of the offline word-search engine SDK, which no registry serves. It
// sits beside the project sources, not in stubs/, because its queries answer through the
// project's callback.ResultCallback. It keeps its setup and answers every query at once with an
// empty result, which DictSearchEngine reports as "no translation" (result code 0) or ignores
// (voice, code 1).
package dictengine;

import android.content.Context;

import callback.ResultCallback;

public class SearchEngineClient {

    public final Context context;
    public String xmlPath;
    public String dictPath;
    public long appId;
    public boolean fuzzy;
    public boolean option;

    public SearchEngineClient(Context context) {
        this.context = context;
    }

    public void init(String xmlPath, String dictPath, long appId, boolean fuzzy) {
        this.xmlPath = xmlPath;
        this.dictPath = dictPath;
        this.appId = appId;
        this.fuzzy = fuzzy;
    }

    public void setOption(boolean option) {
        this.option = option;
    }

    /**
     * @param type 0 for the meaning of the word, 1 for its voice; the answer comes with that code
     */
    public void query(String word, int type, int mode, Object extra, int match, ResultCallback callback) {
        if (callback != null) {
            callback.onResult("", type);
        }
    }
}
