/*
 * Callback that receives a single JSON object through onResult.
 */
package download.list;

import org.json.JSONObject;

public interface JsonResultCallback {

    void onResult(JSONObject obj);
}
