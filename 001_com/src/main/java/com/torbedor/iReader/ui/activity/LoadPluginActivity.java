/*
 * Fills the layout's viewroot container with a LoadPluginFragment built from the intent extras,
 * passed through unchanged. The activity has no other behaviour.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

@SuppressLint("Registered")
public class LoadPluginActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pluginactivity_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction layoutTransaction = fragmentManager.beginTransaction();
        // replace is used rather than add, so the container holds only this fragment after the
        // commit.
        layoutTransaction.replace(R.id.viewroot, LoadPluginFragment.newInstanceFromBundle(getIntent().getExtras()));
        layoutTransaction.commit();
    }
}
