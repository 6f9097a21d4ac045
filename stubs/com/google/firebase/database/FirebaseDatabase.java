// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
// One tree per process, kept here as nested sorted maps that a write copies along its path (never changed
// in place). After each write, and for each new listener, listeners are brought up to date through the
// main Looper: never inside the caller's own call, and only when what they watch has changed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private Object root = put(null, new String[]{".info", "connected"}, 0, true);
    final List<Query.Listen> listens = new CopyOnWriteArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return path.startsWith(".info/") ? new DatabaseReference(this, path) : getReference().child(path);
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    synchronized Object get(String path) {
        Object node = root;
        for (String key : keys(path)) node = node instanceof SortedMap ? ((SortedMap<?, ?>) node).get(key) : null;
        return node;
    }

    /** Stores an already mapped value (null removes) and completes the task after listeners had it. */
    Task<Void> write(String path, Object value) {
        synchronized (this) {
            root = put(root, keys(path), 0, value);
        }
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        post(new Runnable() {
            public void run() {
                done.setResult(null);
            }
        });
        return done.getTask();
    }

    void listen(Query.Listen listen) {
        listens.add(listen);
        post(null);
    }

    private void post(final Runnable then) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // child events first, then values, as Firebase raises them
                for (int pass = 0; pass < 2; pass++)
                    for (Query.Listen l : listens)
                        if (l.child == (pass == 0) && listens.contains(l)) l.query.deliver(l);
                if (then != null) then.run();
            }
        });
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        TreeMap<String, Object> map = node instanceof SortedMap
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(Query.KEYS);
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }
}
