// Part of the Firebase Storage replacement (not the real SDK): an upload.
package com.google.firebase.storage;

import android.net.Uri;

import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
