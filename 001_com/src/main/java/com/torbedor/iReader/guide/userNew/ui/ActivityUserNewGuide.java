/*
 * Hosts the new-user guide as a single fragment and hands off to the bookshelf when it closes.
 * onCreate mounts UserNewGuideFragment inside a fresh content view. finish first records the
 * current update version in two stores. It then launches the bookshelf with the data and extras
 * this activity was started with, and finishes itself without animation.
 */
package com.torbedor.iReader.guide.userNew.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.guide.userNew.ui.fragment.UserNewGuideFragment;

import app.reader.util.DbFileStore;

import widget.ActivityContentView;

/**
 * 新手引导  该activity只属于新手引导的content，不具有其他功能
 */

public class ActivityUserNewGuide extends ActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.common_bg)));
        ActivityContentView v = new ActivityContentView(this);
        setContentView(v);
        UserNewGuideFragment s = new UserNewGuideFragment();
        getCoverFragmentManager().startFragment(s, v);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void finish() {
        // The preference and file slot 2 both receive the same version string before navigation
        // starts.
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        DbFileStore.writeToFile(2, Device.APP_UPDATE_VERSION);
        openBookShelf();
        super.finish();
        // This call must follow super.finish for it to replace this activity's exit transition;
        // anim_none is used for both directions.
        overridePendingTransition(R.anim.anim_none, R.anim.anim_none);
    }

    private void openBookShelf() {
        Intent resultIntent = getIntent();
        Bundle bundle = null;
        Uri uri = null;
        if (resultIntent != null) {
            uri = resultIntent.getData();
            bundle = resultIntent.getExtras();
        }
        Intent intent = new Intent(this, ActivityBookShelf.class);
        if (uri != null) {
            intent.setData(uri);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing bookshelf instance in the task and removes
        // the activities above it, rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
