// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
// A reference is a "/"-separated path in the one tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import java.util.Random;

/**
 * A path into the one in-memory tree; unlike Firebase, toString gives "/" plus that path rather
 * than the location's full URL.
 */
public class DatabaseReference extends Query {
    // push keys: 8 characters of time and 12 of a counter, in an alphabet that sorts as ASCII does
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastTime, counter = new Random().nextLong() >>> 2;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        String result = this.path;
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (key.matches(".*[.#$\\[\\]].*"))
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            result = result.isEmpty() ? key : result + "/" + key;
        }
        return new DatabaseReference(db, result);
    }

    DatabaseReference at(String key) {
        return new DatabaseReference(db, path.isEmpty() ? key : path + "/" + key);
    }

    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (DatabaseReference.class) {
            // Firebase draws the last 12 characters afresh at random unless the millisecond
            // repeats; here they always come from one process-wide counter raised by each call.
            long time = lastTime = Math.max(System.currentTimeMillis(), lastTime), count = ++counter;
            for (int i = 7; i >= 0; i--, time >>>= 6) key[i] = PUSH_CHARS.charAt((int) (time & 63));
            for (int i = 19; i >= 8; i--, count >>>= 6) key[i] = PUSH_CHARS.charAt((int) (count & 63));
        }
        return at(new String(key));
    }

    public Task<Void> setValue(Object value) {
        return db.write(path, Mapper.toPlain(value));
    }

    public Task<Void> removeValue() {
        return db.write(path, null);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
