/*
 * Opens the plugin page named by the "url" extra in the cover fragment stack, with all extras
 * passed along. onNewIntent builds the page again for a re-delivered intent. It skips pushing when
 * the top fragment has the same class and its key equals the url's "id" parameter. Any activity
 * started from here slides in from the left, and finishing slides out to the right.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import widget.ActivityContentView;

import app.util.StringUtil;

import app.page.PageRouter;

public class SubscribeDetailActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityContentView contentView = new ActivityContentView(this);
        setContentView(contentView);
        // If the url yields no fragment, the activity closes instead of staying empty.
        BaseFragment fragment = PageRouter.createPluginFragment(getIntent().getStringExtra("url"), getIntent().getExtras());
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment, this);
        } else {
            finish();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applies to every startActivity from this activity: the new screen slides in from the
        // left and this one has no exit animation.
        Util.overridePendingTransition(this, R.anim.push_left_in, 0);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_right_out);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            String url = this.getIntent().getStringExtra("url");
            BaseFragment fragment = PageRouter.createPluginFragment(url, this.getIntent().getExtras());
            if (fragment != null) {
                Uri uri = Uri.parse(url);
                // Example: a url ending in "?id=42" gives bid "42". If the top fragment is the
                // same class with key "42", the method returns without stacking a duplicate.
                // Without an id, or with a different key, the page is always pushed.
                String bid = uri.getQueryParameter("id");
                // skip if the same page with the same id is already on top
                if (!StringUtil.isEmpty(bid) && getCoverFragmentManager() != null) {
                    BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
                    if (topFragment != null && !StringUtil.isEmpty(topFragment.getFragmentKey())) {
                        if (topFragment.getClass().getName().equals(fragment.getClass().getName())) {
                            if (bid.equals(topFragment.getFragmentKey())) {
                                return;
                            }
                        }
                    }
                }
                getCoverFragmentManager().startFragment(fragment, this);
            } else {
                // When no page can be built, the whole activity closes, not just the current page.
                finish();
            }
        } catch (Exception e) {
            // Any exception while parsing or opening is logged and swallowed, so the current page
            // stays on screen.
            Log.e("SubscribeDetailActivity", "onNewIntent failed to open page", e);
        }
    }
}
