// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.client.android.type;

public class NoteRef {

    private final String mGuid;
    private final String mNotebookGuid;
    private final String mTitle;

    public NoteRef(String guid, String notebookGuid, String title) {
        mGuid = guid;
        mNotebookGuid = notebookGuid;
        mTitle = title;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getNotebookGuid() {
        return mNotebookGuid;
    }

    public String getTitle() {
        return mTitle;
    }
}
