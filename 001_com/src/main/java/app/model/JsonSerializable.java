/*
 * Contract for objects that build a JSONObject of themselves, which may throw JSONException.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject getJSONObject() throws JSONException;
}
