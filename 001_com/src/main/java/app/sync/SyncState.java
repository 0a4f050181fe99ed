/*
 * Plain data holder for one account's sync state: its settings, named entry buckets, and pending
 * uploads keyed at two levels.
 */
package app.sync;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncState {

    public String                                                           accountName;
    public Settings2                                                        settings;
    public ConcurrentHashMap<String, EntryBucket>                           entries;
    /**
     * The outer and inner maps and the lists are concurrent types, so single reads and writes may
     * come from several threads. Settings2.items is a plain ArrayList.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> pendingUploads;

    public static class Settings2 {
        public boolean     enabled;
        public ArrayList<String> items;
    }

    public static class EntryBucket {
        public String name;
        public int    count;
        public CopyOnWriteArrayList<String> ids;
    }

    public static class PendingRecord {
        public String value;
        public String key;
        public CopyOnWriteArrayList<String> tags;
    }
}
