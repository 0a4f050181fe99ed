// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.edam.error;

public class EDAMUserException extends Exception {

    private final EDAMErrorCode mErrorCode;

    public EDAMUserException(EDAMErrorCode errorCode) {
        super(String.valueOf(errorCode));
        mErrorCode = errorCode;
    }

    public EDAMErrorCode getErrorCode() {
        return mErrorCode;
    }
}
