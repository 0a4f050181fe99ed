package push;

/**
 * One push as the server sends it (see PushUtil.parsePushData). action picks what a tap opens
 * (1 a URL, 2/3/4/5/8 a page of the app through WelcomeActivity, 6 a push whose content is fetched
 * first); data is the action's JSON text; targetDevice 1 = Wi-Fi only, 2 = not on Wi-Fi.
 */
public class PushItem {
    public String pushId;
    public String title;
    public String content;
    public String action;
    public String data;
    public String extra;
    public String bigPicUrl;
    public int targetDevice;
    public PushStyle style = new PushStyle();
}
