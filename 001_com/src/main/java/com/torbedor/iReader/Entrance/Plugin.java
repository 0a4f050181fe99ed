package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.tools.Util;

/**
 * Entrances to the plugin and download pages. downloads, when given, are the file paths of the
 * tasks the page is opened for (the "downloads" extra of ActivityPluginBase).
 */
public class Plugin {

    /**
     * Plugin management: the plugin downloads live in the download manager.
     */
    public static void startPlugin(Activity activity, String[] downloads) {
        start(activity, ActivityDownload.class, downloads, -1);
    }

    public static void startDownload(Activity activity, String[] downloads) {
        start(activity, ActivityDownload.class, downloads, -1);
    }

    public static void startFont(Activity activity, String[] downloads, int requestCode) {
        start(activity, ActivityAllFont.class, downloads, requestCode);
    }

    private static void start(Activity activity, Class<?> page, String[] downloads, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, page);
        if (downloads != null) {
            intent.putExtra("downloads", downloads);
        }
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
}
