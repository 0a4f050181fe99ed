/*
 * Shows NetworkDiagnoseFragment in the fragment_container of its layout and titles the inherited
 * toolbar with the diagnose-network string. Finishing slides the screen out to the right.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;

public class NetworkDiagnoseActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, NetworkDiagnoseFragment.newInstance());
        fragmentTransaction.commit();
    }

    @Override
    public void assembleToolbar() {
        // mToolbar is inherited from ActivityBase, and this hook sets only its title.
        mToolbar.setTitle(R.string.diagnose_network_button);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the close uses the right-slide transition.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }
}
