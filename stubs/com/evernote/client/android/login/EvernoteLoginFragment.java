// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.client.android.login;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class EvernoteLoginFragment extends DialogFragment {

    public static final String ARG_CONSUMER_KEY = "consumerKey";
    public static final String ARG_CONSUMER_SECRET = "consumerSecret";
    public static final String ARG_SUPPORT_APP_LINKED_NOTEBOOKS = "supportAppLinkedNotebooks";
    public static final String ARG_LOCALE = "locale";

    public static EvernoteLoginFragment create(Class<? extends EvernoteLoginFragment> clazz,
                                               String consumerKey, String consumerSecret,
                                               boolean supportAppLinkedNotebooks, Locale locale) {
        EvernoteLoginFragment fragment;
        try {
            fragment = clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        Bundle args = new Bundle();
        args.putString(ARG_CONSUMER_KEY, consumerKey);
        args.putString(ARG_CONSUMER_SECRET, consumerSecret);
        args.putBoolean(ARG_SUPPORT_APP_LINKED_NOTEBOOKS, supportAppLinkedNotebooks);
        args.putSerializable(ARG_LOCALE, locale);
        fragment.setArguments(args);
        return fragment;
    }

    /** Called with the outcome of the login; closes the dialog if it is showing. */
    public void onLoginFinished(boolean success) {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
