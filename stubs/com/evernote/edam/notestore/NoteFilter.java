// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.edam.notestore;

public class NoteFilter {

    private int mOrder;
    private String mWords;
    private String mNotebookGuid;

    public void setOrder(int order) {
        mOrder = order;
    }

    public void setWords(String words) {
        mWords = words;
    }

    public void setNotebookGuid(String notebookGuid) {
        mNotebookGuid = notebookGuid;
    }
}
