// Replacement for Firebase Storage (com.google.firebase.storage), not the real SDK: objects are files
// under the app's files dir (firebase-storage/<bucket>/<path>); a download URL is the file's file: URI.
package com.google.firebase.storage;

import android.net.Uri;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** gs://bucket/path */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        return new StorageReference(uri.getAuthority(), "").child(uri.getPath() == null ? "" : uri.getPath());
    }
}
