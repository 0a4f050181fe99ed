// Stand-in for the Evernote Android SDK, which no registry serves (com.evernote:android-sdk does
// not resolve). There is no Evernote service behind it: nobody can sign in, and every call to the
// note store ends in the callback's onException, so the app's export shows its failure toast.
package com.evernote.client.android.asyncclient;

import com.evernote.client.android.type.NoteRef;
import com.evernote.edam.notestore.NoteFilter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class EvernoteSearchHelper {

    public enum Scope {
        PERSONAL_NOTES
    }

    public static class Search {

        private int mOffset;
        private int mMaxNotes;
        private NoteFilter mNoteFilter;
        private final EnumSet<Scope> mScopes = EnumSet.noneOf(Scope.class);

        public Search setOffset(int offset) {
            mOffset = offset;
            return this;
        }

        public Search setMaxNotes(int maxNotes) {
            mMaxNotes = maxNotes;
            return this;
        }

        public Search setNoteFilter(NoteFilter noteFilter) {
            mNoteFilter = noteFilter;
            return this;
        }

        public Search addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }
    }

    public static class SearchResult {

        private final List<NoteRef> mNoteRefs = new ArrayList<>();

        public List<NoteRef> getAllAsNoteRef() {
            return mNoteRefs;
        }
    }

    /** A blocking search; with no service to ask it throws, like a failed request. */
    public SearchResult execute(Search search) throws Exception {
        throw EvernoteNoteStoreClient.unavailable();
    }
}
