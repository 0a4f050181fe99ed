/*
 * Extends the Evernote login fragment so that, after the library's own handling, the login result
 * is sent app-wide as message 920040 with the success flag.
 */
package com.torbedor.iReader.Platform.evernote;

import com.evernote.client.android.login.EvernoteLoginFragment;
import com.torbedor.iReader.app.APP;

public class ZYEvernoteLoginFragment extends EvernoteLoginFragment {

    @Override
    public void onLoginFinished(boolean p_isSuccess) {
        super.onLoginFinished(p_isSuccess);

        APP.sendMessage(920040, p_isSuccess);
    }
}
