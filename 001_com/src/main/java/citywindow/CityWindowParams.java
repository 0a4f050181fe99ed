package citywindow;

import org.json.JSONObject;

/**
 * What a page asks for when it opens a modal window (JS modal_dialog): the page to show (url,
 * or htmlData), the title, the height in pixels, where it sits (CommonWindow.POSITION_*), how it
 * moves in (CommonWindow.ANIMATION_*), whether it covers the screen and its type
 * (CommonWindow.TYPE_*).
 */
public class CityWindowParams {
    public String url;
    public String htmlData;
    public String title;
    public int height;
    public int position;
    public int animationType;
    public boolean fullScreen;
    public int windowType;

    /**
     * Fills the fields from the json; a json that cannot be read leaves them as they are.
     */
    public void parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            url = object.optString("url", "");
            htmlData = object.optString("htmlData", "");
            title = object.optString("title", "");
            height = object.optInt("height", 0);
            position = object.optInt("position", 0);
            animationType = object.optInt("animationType", 0);
            fullScreen = object.optBoolean("fullScreen", false);
            windowType = object.optInt("windowType", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
