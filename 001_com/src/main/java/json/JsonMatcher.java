/*
 * Callback that tests a JSON object at an index, given a result object.
 */
package json;

import org.json.JSONObject;

public interface JsonMatcher {
    boolean matches(JSONObject obj, int index, JSONObject result);
}
