// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
// A snapshot holds the data at a reference (or what a query sees there); its children come in that order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return Mapper.toObject(value, Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.toObject(value, valueType);
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        Object v = value;
        for (String key : child.path.substring(ref.path.length()).split("/"))
            if (!key.isEmpty()) v = v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
        return new DataSnapshot(child, v);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(ref.at((String) e.getKey()), e.getValue()));
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
