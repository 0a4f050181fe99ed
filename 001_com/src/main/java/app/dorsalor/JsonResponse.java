/*
 * Parses a server reply shaped as code, msg and body, where body is read as an object or as an
 * array depending on the factory used. Both factories always return a response, never null, and
 * callers decide with isSuccess, which is true only when code is 0.
 */
package app.dorsalor;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResponse {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILURE = -1;
    public static final int CODE_ERROR_TWO = -2;
    public static final int CODE_ERROR_THREE = -3;

    /**
     * Defaults to -1, so text that is not a JSON object never counts as success; an object with no
     * code field gets optInt's default of 0 instead.
     */
    public int code = CODE_FAILURE;

    public String msg;

    public JSONArray arrayBody;

    public JSONObject objectBody;

    /**
     * Returns null when the text cannot be parsed as a JSON object; the exception is printed, not
     * thrown.
     */
    public static JSONObject parseObject(String responseContent) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(responseContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JsonResponse fromObjectBody(String responseContent) {
        JsonResponse response = new JsonResponse();

        JSONObject jsonObj = parseObject(responseContent);
        if (jsonObj != null) {
            try {
                response.code = jsonObj.optInt("code");
                response.msg = jsonObj.optString("msg");
                response.objectBody = jsonObj.optJSONObject("body");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    public static JsonResponse fromArrayBody(String responseContent) {
        JsonResponse response = new JsonResponse();

        JSONObject jsonObj = parseObject(responseContent);
        if (jsonObj != null) {
            try {
                response.code = jsonObj.optInt("code");
                response.msg = jsonObj.optString("msg");
                response.arrayBody = jsonObj.optJSONArray("body");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
