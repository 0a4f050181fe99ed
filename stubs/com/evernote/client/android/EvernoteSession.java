// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.client.android;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.evernote.client.android.login.EvernoteLoginFragment;

import java.util.Locale;

public class EvernoteSession {

    public enum EvernoteService {
        PRODUCTION
    }

    private static EvernoteSession sInstance;

    private final String mConsumerKey;
    private final String mConsumerSecret;
    private final Locale mLocale;
    private EvernoteClientFactory mClientFactory;

    private EvernoteSession(Builder builder, String consumerKey, String consumerSecret) {
        mLocale = builder.mLocale;
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    public static EvernoteSession getInstance() {
        return sInstance;
    }

    public EvernoteSession asSingleton() {
        sInstance = this;
        return this;
    }

    public synchronized EvernoteClientFactory getEvernoteClientFactory() {
        if (mClientFactory == null) {
            mClientFactory = new EvernoteClientFactory();
        }
        return mClientFactory;
    }

    /** No sign-in service stands behind this session, so it is never logged in. */
    public boolean isLoggedIn() {
        return false;
    }

    public void logOut() {
        mClientFactory = null;
    }

    public void authenticate(FragmentActivity activity) {
        authenticate(activity, EvernoteLoginFragment.create(EvernoteLoginFragment.class,
                mConsumerKey, mConsumerSecret, false, mLocale));
    }

    /** The login cannot reach Evernote, so the login fragment is told at once that it failed. */
    public void authenticate(FragmentActivity activity, EvernoteLoginFragment loginFragment) {
        loginFragment.onLoginFinished(false);
    }

    public static class Builder {

        private Locale mLocale = Locale.getDefault();

        public Builder(Context context) {
        }

        public Builder setEvernoteService(EvernoteService service) {
            return this;
        }

        public Builder setSupportAppLinkedNotebooks(boolean support) {
            return this;
        }

        public Builder setForceAuthenticationInThirdPartyApp(boolean force) {
            return this;
        }

        public Builder setLocale(Locale locale) {
            mLocale = locale;
            return this;
        }

        public EvernoteSession build(String consumerKey, String consumerSecret) {
            return new EvernoteSession(this, consumerKey, consumerSecret);
        }
    }
}
