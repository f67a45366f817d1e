// Stand-in for the Firebase Realtime Database: a location, optionally narrowed by orderByChild + equalTo and limitToFirst.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final List<String> orderBy;
    private final String equal;
    private final boolean hasEqual;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, List<String> orderBy, String equal, boolean hasEqual, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
        this.hasEqual = hasEqual;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, DatabaseReference.split(path), equal, hasEqual, limit);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value, true, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(database, path, orderBy, equal, hasEqual, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(this, listener, false);
        return listener;
    }

    /** Removes the listener from every location of this database it was added on. */
    public void removeEventListener(ValueEventListener listener) {
        database.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * What this query sees in the tree: the value at its location, or the matching children in
     * key order (the app always pairs orderByChild with equalTo, so all matches tie and Firebase
     * orders them by key); null when nothing matches.
     */
    Object view(Object root) {
        Object value = FirebaseDatabase.get(root, path);
        if (orderBy == null && limit == Integer.MAX_VALUE) {
            return value;
        }
        TreeMap<String, Object> matches = new TreeMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) {
            if (matches.size() < limit && (!hasEqual || Objects.equals(FirebaseDatabase.get(e.getValue(), orderBy), equal))) {
                matches.put(e.getKey(), e.getValue());
            }
        }
        return matches.isEmpty() ? null : matches;
    }
}
