/*
 * Hosts one page in the cover fragment stack. If the "notification_source" extra equals
 * "notification_source", the page is the TTS player. Otherwise it is a plugin web page at the
 * "pluginweb_pub_bookstore" plugin URL plus "/ClubPlayerFragment", carrying the query string of
 * any incoming "url" extra. The window is translucent while resumed and returned from translucent
 * on stop, and finish slides the screen out to the bottom.
 */
package com.torbedor.iReader.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import widget.ActivityContentView;

import app.page.PageRouter;

public class ClubPlayerActivity extends ActivityBase {

    public final String queryKey = "id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityContentView contentView = new ActivityContentView(this);
        setContentView(contentView);

        Bundle bundle = getIntent().getExtras();
        BaseFragment fragment;
        String source = getIntent().getStringExtra("notification_source");
        if ("notification_source".equals(source)) {
            fragment = new TTSPlayerFragment();
        } else {
            // Only the plugin path calls closeFee; the TTS path does not.
            ActivityFee.closeFee();
            String url = PageRouter.buildPluginUrl("pluginweb_pub_bookstore");
            url += "/ClubPlayerFragment";

            if (bundle != null) {
                String orgUrl = bundle.getString("url");
                if (!TextUtils.isEmpty(orgUrl)) {
                    Uri uri = Uri.parse(orgUrl);
                    String query = uri.getQuery();
                    if (!TextUtils.isEmpty(query)) {
                        url = url + "?" + query;
                    }
                }
            }
            // A bundle is created when there are no extras, so the rebuilt url can still be
            // passed. Any original "url" entry is overwritten with it.
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("url", url);
            fragment = PageRouter.createPluginFragment(url, bundle);
        }

        // If no page could be built, the activity closes rather than showing an empty content
        // view.
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment, this);
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Becomes translucent on every resume and is reversed in onStop, so the two calls stay
        // paired across visibility changes.
        Util.convertActivityToTranslucent(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Util.convertActivityFromTranslucent(this);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_bottom_out);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }
}
