/*
 * Drives a note export to Youdao. export stores the title and body, loads a saved token, and
 * either uploads right away or starts OAuth. After a successful authorization, the new token is
 * saved and the upload runs with the stored title and body. Upload results come back through the
 * listener field, which shows toasts. On a failure that needs authorization, the listener starts
 * one reauthorization per export call, tracked by the authorizing flag.
 */
package app.youdao;

import android.app.Activity;
import android.os.Bundle;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import app.thirdauth.ThirdAuthManager;
import oauth.AuthCallback;
import oauth.AuthToken;
import oauth.TokenStore;

public class YoudaoNoteExporter {
    public boolean authorizing;

    /**
     * These are static, so the first instance that finds any of them null reads them from
     * ThirdAuthManager, and all later instances share them.
     */
    public static String consumerKey;
    public static String consumerSecret;
    public static String callbackUrl;

    public String title;
    public String content;

    public Activity activity;

    public YoudaoNoteExporter(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Youdao note exporter <init> params error");
        }
        this.activity = activity;
        if (consumerKey == null || consumerSecret == null || callbackUrl == null) {
            consumerKey = ThirdAuthManager.getConsumerKey(activity, "youdao");
            consumerSecret = ThirdAuthManager.getSecret(activity, "youdao");
            callbackUrl = ThirdAuthManager.getSiteUrl(activity, "youdao");
        }
    }

    /**
     * Resetting the flag first lets each new export trigger one reauthorization from the listener.
     */
    public void export(String title, String content) throws IllegalArgumentException {
        authorizing = false;
        if (title == null || content == null) {
            throw new IllegalArgumentException("Youdao note Exporter title or content is null");
        }
        this.title = title;
        this.content = content;
        AuthToken token = TokenStore.load(activity, "youdao");
        if (token != null && token.isValid()) {
            doExport(token, consumerKey, this.title, this.content);
        } else {
            authorize();
        }
    }

    /**
     * The flag is set only after authorize is scheduled, so a second needs-auth failure in the
     * same export shows the failure toast instead. When export itself called authorize, the flag
     * is still false, so a later needs-auth failure can prompt once more.
     */
    public ExportListener listener = new ExportListener() {

        @Override
        public void onSuccess(Bundle data) {
            APP.showToast(R.string.export_succ);
        }

        @Override
        public void onFail(boolean isNeedAuth) {
            if (isNeedAuth && !authorizing) {
                authorize();
                authorizing = true;
            } else {
                APP.showToast(R.string.export_fail);
            }
        }
    };

    private void authorize() {
        // Runs on the UI thread, so authorize may be called from any thread, such as an upload
        // callback.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                YoudaoAuthor.getInstance(consumerKey, consumerSecret, callbackUrl)
                        .authorize(activity, new AuthCallback() {

                            @Override
                            public void onSuccess(Bundle result) {
                                if (result != null) {
                                    AuthToken token = AuthToken.fromBundle(result);
                                    if (token != null && token.isValid()) {
                                        TokenStore.save(activity, "youdao", token);
                                        // Uses the title and content fields, so a newer export
                                        // call made before authorization finishes changes what
                                        // gets uploaded.
                                        doExport(token, consumerKey, title, content);
                                        return;
                                    }
                                }
                                APP.showToast(R.string.youdao_author_error);
                            }

                            @Override
                            public void onError() {
                                APP.showToast(R.string.youdao_author_error);
                            }

                            // Cancelling shows nothing and leaves the export unsent.
                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });
    }

    /**
     * A new uploader is built for each export; the consumerKey parameter shadows the static field,
     * and the callers pass that same field.
     */
    private void doExport(AuthToken token, String consumerKey, String title, String content) {
        APP.showToast(R.string.export_start);
        NoteUploader uploader = new NoteUploader(token, consumerKey);
        uploader.setListener(listener);
        uploader.createNote("http://qr.example/c4j83", "ExampleReader", title, content);
    }

}
