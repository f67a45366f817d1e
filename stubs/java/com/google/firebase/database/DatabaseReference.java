// Stand-in for the Firebase Realtime Database: a location that can be written; writes succeed at once.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    // Push keys: 8 characters of time, then 12 of a counter, from an alphabet in ASCII order, so
    // each key sorts after every key pushed before it.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCount;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, false, Integer.MAX_VALUE);
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(split(path));
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                lastPushTime = now;
                // Each new millisecond restarts the last 12 characters at zero, whereas Firebase
                // push keys fill them with random characters.
                pushCount = 0;
            } else {
                pushCount++;
            }
            return child(encode(lastPushTime, 8) + encode(pushCount, 12));
        }
    }

    private static String encode(long n, int width) {
        char[] chars = new char[width];
        for (int i = width - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (n % 64));
            n /= 64;
        }
        return new String(chars);
    }

    public String getKey() {
        return key();
    }

    /**
     * Does nothing in this stub, unlike Firebase, where it keeps this location's data continuously
     * refreshed in the local cache.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Each key may be a path under this location; all are written in one go. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, e.getValue());
        }
        database.write(writes);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        updateChildren(update);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }
}
