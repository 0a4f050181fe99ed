// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.edam.type;

public enum NoteSortOrder {
    UPDATED(2);

    private final int mValue;

    NoteSortOrder(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
