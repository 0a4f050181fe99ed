/*
 * Callback that maps one JSON object to a returned JSON object.
 */
package json;

import org.json.JSONObject;

public interface JsonTransformer {
    JSONObject transform(JSONObject object);
}
