// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.client.android.asyncclient;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import java.util.List;

public class EvernoteNoteStoreClient {

    static IllegalStateException unavailable() {
        return new IllegalStateException("Evernote service not available");
    }

    public void listNotebooksAsync(EvernoteCallback<List<Notebook>> callback) {
        callback.onException(unavailable());
    }

    public void createNotebookAsync(Notebook notebook, EvernoteCallback<Notebook> callback) {
        callback.onException(unavailable());
    }

    public void createNoteAsync(Note note, EvernoteCallback<Note> callback) {
        callback.onException(unavailable());
    }

    public void updateNoteAsync(Note note, EvernoteCallback<Note> callback) {
        callback.onException(unavailable());
    }
}
