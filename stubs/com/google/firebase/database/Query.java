// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
// A query is a path plus an order, an equalTo filter and a limit; it sees only the matching children, in
// Firebase's order: null first, then false, true, numbers ascending, strings, maps; ties and plain
// references by key, keys that are integers first, numerically.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final String VALUE = "$value";
    static final Comparator<String> KEYS = new Comparator<String>() {
        public int compare(String a, String b) {
            Integer x = integer(a), y = integer(b);
            if (x != null && y != null) return x.compareTo(y);
            return x != null ? -1 : y != null ? 1 : a.compareTo(b);
        }
    };

    final FirebaseDatabase db;
    final String path;
    private String order;
    private boolean filtered;
    private Object equal;
    private int first, last;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public Query orderByChild(String path) {
        getRef().child(path);
        // A second orderBy call simply replaces the first here; Firebase throws when orderBy
        // methods are combined.
        Query q = copy();
        q.order = path;
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.order = VALUE;
        return q;
    }

    public Query equalTo(String value) {
        return equal(value);
    }

    public Query equalTo(double value) {
        return equal(value);
    }

    public Query limitToFirst(int limit) {
        Query q = limited(limit);
        // Both limits may be set on one query and are applied in turn, first then last; Firebase
        // throws when a limit was already set.
        q.first = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = limited(limit);
        q.last = limit;
        return q;
    }

    /**
     * Has no effect here, since the whole tree is always held in memory.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(new Listen(this, listener, false, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Listen l = new Listen(this, listener, false, true);
        l.last = view(db.get(path)); // a single read gets the value as it is when the listener is added
        db.listen(l);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(new Listen(this, listener, true, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    private void remove(Object listener) {
        for (Listen l : db.listens)
            if (l.listener == listener && l.query.spec().equals(spec())) db.listens.remove(l);
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.order = order;
        q.filtered = filtered;
        q.equal = equal;
        q.first = first;
        q.last = last;
        return q;
    }

    private Query equal(Object value) {
        Query q = copy();
        q.filtered = true;
        q.equal = Mapper.toPlain(value);
        return q;
    }

    private Query limited(int limit) {
        // Firebase throws IllegalArgumentException for a limit that is not positive; here it is a
        // DatabaseException.
        if (limit <= 0) throw new DatabaseException("Limit must be a positive integer: " + limit);
        return copy();
    }

    String spec() {
        return path + "?" + order + "," + filtered + "," + equal + "," + first + "," + last;
    }

    /** What this query sees of a node: the node itself, or its matching children in order (null if none). */
    private Object view(Object node) {
        if (order == null && !filtered && first == 0 && last == 0) return node;
        if (!(node instanceof Map)) return null;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = compareValues(sortValue(a), sortValue(b));
                return c != 0 ? c : KEYS.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries)
            if (!filtered || compareValues(sortValue(e), equal) == 0) result.put(e.getKey(), e.getValue());
        List<String> keys = new ArrayList<>(result.keySet());
        if (first > 0) keys.subList(Math.min(first, keys.size()), keys.size()).clear();
        if (last > 0) keys.subList(0, Math.max(0, keys.size() - last)).clear();
        result.keySet().retainAll(keys);
        return result.isEmpty() ? null : result;
    }

    private Object sortValue(Map.Entry<String, Object> entry) {
        if (order == null) return null;
        if (order.equals(VALUE)) return entry.getValue();
        Object v = entry.getValue();
        for (String key : order.split("/")) v = v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
        return v;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean) return 0;
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static Integer integer(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Brings one listener up to date with the tree; called on the main thread. */
    @SuppressWarnings("unchecked")
    void deliver(Listen l) {
        Object now = l.once ? l.last : view(db.get(path));
        if (l.seen && Objects.equals(now, l.last)) return;
        Object before = l.last;
        l.seen = true;
        l.last = now;
        if (l.once) db.listens.remove(l);
        DatabaseReference ref = getRef();
        if (!l.child) {
            ((ValueEventListener) l.listener).onDataChange(new DataSnapshot(ref, now));
            return;
        }
        ChildEventListener listener = (ChildEventListener) l.listener;
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Collections.<String, Object>emptyMap();
        Map<String, Object> cur = now instanceof Map ? (Map<String, Object>) now : Collections.<String, Object>emptyMap();
        List<String> shown = new ArrayList<>(old.keySet()), keys = new ArrayList<>(cur.keySet());
        for (String key : old.keySet())
            if (!cur.containsKey(key)) {
                shown.remove(key);
                listener.onChildRemoved(new DataSnapshot(ref.at(key), old.get(key)));
            }
        for (int i = 0; i < keys.size(); i++)
            if (!old.containsKey(keys.get(i))) {
                String prev = i == 0 ? null : keys.get(i - 1);
                shown.add(prev == null ? 0 : shown.indexOf(prev) + 1, keys.get(i));
                listener.onChildAdded(new DataSnapshot(ref.at(keys.get(i)), cur.get(keys.get(i))), prev);
            }
        for (int i = 0; i < keys.size(); i++)
            if (!shown.get(i).equals(keys.get(i))) {
                shown.remove(keys.get(i));
                shown.add(i, keys.get(i));
                listener.onChildMoved(new DataSnapshot(ref.at(keys.get(i)), cur.get(keys.get(i))), i == 0 ? null : keys.get(i - 1));
            }
        for (int i = 0; i < keys.size(); i++)
            if (old.containsKey(keys.get(i)) && !old.get(keys.get(i)).equals(cur.get(keys.get(i))))
                listener.onChildChanged(new DataSnapshot(ref.at(keys.get(i)), cur.get(keys.get(i))), i == 0 ? null : keys.get(i - 1));
    }

    static final class Listen {
        final Query query;
        final Object listener;
        final boolean child, once;
        boolean seen;
        Object last;

        Listen(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }
    }
}
