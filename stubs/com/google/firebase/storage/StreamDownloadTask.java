// Part of the Firebase Storage replacement (not the real SDK): a download as a stream (FirebaseUI's
// FirebaseImageLoader reads images through it).
package com.google.firebase.storage;

import java.io.InputStream;
import java.util.concurrent.Callable;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {
    StreamDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
        private final InputStream stream;

        TaskSnapshot(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
