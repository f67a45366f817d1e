// Stand-in for the Firebase Realtime Database: one in-memory tree per URL, whose listeners are posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    // Maps are TreeMaps that are never changed once in the tree: a write copies the maps on its
    // path, so snapshots can hold parts of an older tree.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        Object last;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = INSTANCES.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            INSTANCES.put(url, database);
        }
        return database;
    }

    /** The test host's reset: empties every database and drops all listeners, as a fresh server. */
    public static synchronized void reset() {
        for (FirebaseDatabase database : INSTANCES.values()) {
            synchronized (database) {
                database.root = null;
                database.registrations.clear();
            }
        }
    }

    /**
     * Does nothing in this stub, unlike Firebase, which turns on disk persistence and throws if
     * this is called after the instance has been used.
     */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Writes every path in one go, then tells the listeners whose view changed. */
    synchronized void write(Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
            root = put(root, e.getKey(), 0, normalize(e.getValue()));
        }
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.once) {
                continue;
            }
            Object now = r.query.view(root);
            if (!Objects.equals(now, r.last)) {
                deliver(r, r.last, now);
            }
        }
    }

    synchronized void register(Query query, Object listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        registrations.add(r);
        deliver(r, null, query.view(root));
    }

    synchronized void unregister(Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener) {
                registrations.remove(r);
            }
        }
    }

    private void deliver(final Registration r, Object old, Object now) {
        r.last = now;
        if (r.listener instanceof ValueEventListener) {
            final DataSnapshot snapshot = new DataSnapshot(r.query.key(), now);
            post(r, () -> ((ValueEventListener) r.listener).onDataChange(snapshot));
            return;
        }
        final ChildEventListener listener = (ChildEventListener) r.listener;
        // onChildMoved is never called in this stub, whereas Firebase calls it when a child's
        // place in the query's order changes.
        Map<String, Object> before = children(old);
        Map<String, Object> after = children(now);
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                post(r, () -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            final String previousKey = previous;
            if (!before.containsKey(e.getKey())) {
                post(r, () -> listener.onChildAdded(snapshot, previousKey));
            } else if (!before.get(e.getKey()).equals(e.getValue())) {
                post(r, () -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = e.getKey();
        }
    }

    /** Runs the callback on the main looper if the listener is still registered by then. */
    private void post(final Registration r, final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (FirebaseDatabase.this) {
                if (!registrations.contains(r)) {
                    return;
                }
                if (r.once) {
                    registrations.remove(r);
                }
            }
            callback.run();
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(children(node));
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Stored form: TreeMap, String, Long, Double or Boolean; null for nothing. Models go through Jackson. */
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == (long) d ? (Object) (long) d : (Object) d;
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (!(value instanceof Map)) {
            value = MAPPER.convertValue(value, Map.class);
        }
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) {
                // Keys are stored as given, with no check for characters such as '.', '#', '$',
                // '[' or ']', which Firebase rejects with a DatabaseException.
                map.put(String.valueOf(e.getKey()), child);
            }
        }
        return map.isEmpty() ? null : map;
    }
}
