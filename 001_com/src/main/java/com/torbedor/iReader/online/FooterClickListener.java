/*
 * Relays alert dialog footer events to a web page: on event 11 with a non-empty callback name it
 * queues FooterIconClickTask on the UI thread, which hands that callback name to the WebFragment.
 */
package com.torbedor.iReader.online;

import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

    public class FooterClickListener implements IDefaultFooterListener {
        public final JavascriptAction owner;
        public final String callback;
        public final WebFragment fragment;

        public FooterClickListener(JavascriptAction owner, String callback, WebFragment fragment) {
            this.owner = owner;
            this.callback = callback;
            this.fragment = fragment;
        }

        @Override
        public void onEvent(int which, Object event) {
            switch (which) {
                // Event 11 is the only code acted on; every other code falls to the empty default
                // and is ignored.
                case 11:
                    if (!TextUtils.isEmpty(callback)) {
                        PluginRely.runOnUiThread(new FooterIconClickTask(this));
                    }
                    break;
                default:
            }
        }
    }
