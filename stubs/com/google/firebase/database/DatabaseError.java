// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
// Nothing here fails, so no error is ever raised; the type is what listeners are declared with.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
