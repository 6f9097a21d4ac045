// Part of the Firebase Storage replacement (not the real SDK): a download into a local file.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
    }
}
