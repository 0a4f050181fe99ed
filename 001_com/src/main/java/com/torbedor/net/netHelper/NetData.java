/*
 * Parses a server reply of the form {code, msg, body} into public fields that NetHelper reads.
 * parse keeps body as a JSONObject when it can and falls back to a JSONArray; parseArray reads
 * only the array form. A parse failure leaves the defaults, so the result is never null, and
 * isCodeOk is false unless the reply carried code 0.
 */
package com.torbedor.net.netHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：服务端json数据结构,转化为对应的body
 */
public class NetData {
    public final static int STATUS_OK = 0;
    public final static int CODE_ERROR_JSON_PARSE = -1;//json串解析错误
    public final static int CODE_ERROR_DATA_EMPTY = -2;//返回数据为空
    public final static int CODE_ERROR_NETWORK = -3;//网络异常
    public final static int CODE_ERROR_UNKNOWN = -4;//未知错误

    public final static int CODE_ERROR_ACCOUNT_INVALID = 50006;//账号无效，需要切换至无账号状态

    public final static int CODE_ERROR_NOT_FOUND = 404;//非200状态返回
    public int code;
    public String msg;
    public JSONObject body;
    public JSONArray bodyArray;

    /**
     * Starting at CODE_ERROR_JSON_PARSE means unparsable input reports a parse error rather than
     * success.
     */
    public NetData() {
        code = CODE_ERROR_JSON_PARSE;
    }

    public static NetData parse(String json) {
        NetData data = new NetData();
        JSONObject jsonObject = convertStrToJSON(json);
        if (jsonObject != null) {
            try {
                // optInt falls back to CODE_ERROR_JSON_PARSE when "code" is missing or not
                // numeric, and optString gives "" for a missing msg.
                data.code = jsonObject.optInt("code", CODE_ERROR_JSON_PARSE);
                data.msg = jsonObject.optString("msg");
                data.body = jsonObject.optJSONObject("body");
                // Example: {"code":0,"body":[1,2]} gives body null, bodyArray [1,2], isCodeOk true
                // and getBodyString "[1,2]".
                if (data.body == null) {
                    data.bodyArray = jsonObject.optJSONArray("body");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public static NetData parseArray(String json) {
        NetData data = new NetData();
        JSONObject jsonObject = convertStrToJSON(json);
        if (jsonObject != null) {
            try {
                data.code = jsonObject.optInt("code", CODE_ERROR_JSON_PARSE);
                data.msg = jsonObject.optString("msg");
                data.bodyArray = jsonObject.optJSONArray("body");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Returns null after printing the stack trace whenever the constructor throws.
     */
    public static JSONObject convertStrToJSON(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public boolean isCodeOk() {
        return code == STATUS_OK;
    }

    public Object getBodyJson() {
        return body == null ? bodyArray : body;
    }

    /**
     * Returns "" when neither body form is present.
     */
    public String getBodyString() {
        return getBodyJson() != null ? getBodyJson().toString() : "";
    }

}
