/*
 * Adds config-key entry points on top of HttpRequest. Each ByKey method turns a key into a full
 * URL with ConfigManager.getInstance().buildUrl and then calls the matching HttpRequest method.
 * initChannel installs an event adapter that forwards each (event, data) pair to channel without
 * the request argument, so a later setEventListener call cuts the channel off.
 */
package net.jalvovia;

import java.util.Map;

import config.ConfigManager;

@Deprecated
public abstract class ChannelHttpRequest extends HttpRequest {

    public static final String CHANNEL_NAME = "httpschannel";

    public HttpEventListener2 channel;

    public ChannelHttpRequest(HttpEventListener2 channel) {
        super();
        this.client = createClient();
        this.initChannel(channel);
    }

    public void postFormByKey(String urlKey, Map<String, String> params) {
        this.postForm(ConfigManager.getInstance().buildUrl(urlKey), params);
    }

    /**
     * The headers are added to this instance before posting, so they are also sent by any later
     * request made with it.
     */
    public void postFormByKeyWithHeaders(String urlKey, Map<String, String> headers, Map<String, String> params) {
        String url = ConfigManager.getInstance().buildUrl(urlKey);
        this.addHeaders(headers);
        this.postForm(url, params);
    }

    public void uploadFileByKey(String urlKey, String filePath, Map<String, String> params) {
        // Passes deleteOnFailed as true, so a reported error deletes the source file.
        this.uploadFile(ConfigManager.getInstance().buildUrl(urlKey), params, filePath, true);
    }

    public void uploadFileByKeyWithOptions(String urlKey, String filePath, Map<String, String> params, boolean deleteOnFailed) {
        String url = ConfigManager.getInstance().buildUrl(urlKey);
        this.uploadFile(url, params, filePath, deleteOnFailed);
    }

    public void postFormSyncByKey(String urlKey, Map<String, String> params) {
        this.postFormSync(ConfigManager.getInstance().buildUrl(urlKey), params);
    }

    public void initChannel(HttpEventListener2 channel) {
        this.channel = channel;
        this.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                ChannelHttpRequest.this.channel.onHttpEvent(event, data);
            }

        });
    }

}
