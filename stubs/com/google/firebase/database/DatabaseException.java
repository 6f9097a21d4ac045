// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
