// Part of the Firebase Storage replacement (not the real SDK): a path in a bucket, kept as a file.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Maps a bucket path to a local file that the put and get tasks write or read.
 */
public class StorageReference {
    private final String bucket, path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, (path + "/" + pathString).replaceAll("/+", "/").replaceAll("/$", ""));
    }

    public String getPath() {
        return path;
    }

    private File file() {
        return new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage/" + bucket + path);
    }

    private UploadTask.TaskSnapshot save(InputStream in) throws IOException {
        File file = file();
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new UploadTask.TaskSnapshot(Uri.fromFile(file));
    }

    public UploadTask putBytes(byte[] bytes) {
        return putStream(new ByteArrayInputStream(bytes));
    }

    public UploadTask putStream(InputStream stream) {
        return new UploadTask(() -> save(stream));
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(() -> {
            try (InputStream in = FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri)) {
                return save(in);
            }
        });
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(() -> {
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    public StreamDownloadTask getStream() {
        // A missing object fails the task with a FileNotFoundException here; the SDK fails it with
        // a StorageException.
        return new StreamDownloadTask(() -> new StreamDownloadTask.TaskSnapshot(new FileInputStream(file())));
    }
}
