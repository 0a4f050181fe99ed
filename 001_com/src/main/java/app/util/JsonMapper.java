package app.util;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.exception.JSONCodeException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Maps JSON text to beans and back (fastjson), and unwraps the server's reply envelope
 * {"code":0,"msg":"...","body":...}.
 */
public class JsonMapper {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * The bean for json; null for empty text. Malformed text throws fastjson's runtime
     * JSONException.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * As fromJson, but malformed text is reported as org.json's JSONException.
     */
    public static <T> T parseObject(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (com.alibaba.fastjson.JSONException e) {
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        try {
            return JSON.parseArray(json, clazz);
        } catch (com.alibaba.fastjson.JSONException e) {
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    /**
     * The "body" of a reply as JSON text ("" when it has none). A reply whose code is missing or
     * not 0 throws JSONCodeException with that code and the reply's msg.
     */
    public static String decode(String reply) throws JSONException, JSONCodeException {
        JSONObject object = new JSONObject(reply);
        int code = object.optInt("code", -1);
        if (code != 0) {
            throw new JSONCodeException(code, object.optString("msg"));
        }
        Object body = object.opt("body");
        return body == null ? "" : body.toString();
    }
}
