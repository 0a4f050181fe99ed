// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.edam.type;

public class Notebook {

    private String mGuid;
    private String mName;

    public String getGuid() {
        return mGuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
