// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.edam.type;

public class Note {

    private String mGuid;
    private String mTitle;
    private String mContent;
    private String mNotebookGuid;

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setNotebookGuid(String notebookGuid) {
        mNotebookGuid = notebookGuid;
    }
}
