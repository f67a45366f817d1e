// Stand-in for the Firebase Realtime Database: a read-only value at a location, as a listener receives it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    /** Maps come back as fresh HashMaps, numbers as Long or Double. */
    public Object getValue() {
        return copy(value);
    }

    /** Stored Strings, Longs, Doubles and Booleans as they are; anything else through Jackson. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value) && !(value instanceof Map)) {
            return valueType.cast(value);
        }
        return FirebaseDatabase.MAPPER.convertValue(copy(value), valueType);
    }

    public DataSnapshot child(String path) {
        List<String> segments = DatabaseReference.split(path);
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1),
                FirebaseDatabase.get(value, segments));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) {
            children.add(new DataSnapshot(e.getKey(), e.getValue()));
        }
        return children;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
