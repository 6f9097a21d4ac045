// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
