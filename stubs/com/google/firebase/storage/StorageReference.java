// Stand-in for com.google.firebase.storage.StorageReference of the unserved firebase-storage library: an
// object path of the local Cloud Storage (see FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.local.LocalFirebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {

    private final FirebaseStorage storage;
    private final List<String> path;

    StorageReference(FirebaseStorage storage, List<String> path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : LocalFirebase.segments(pathString)) {
            if (!segment.equals(".") && !segment.equals("..")) {
                childPath.add(segment);
            }
        }
        return new StorageReference(storage, childPath);
    }

    private File file() {
        return new File(storage.root(), LocalFirebase.join(path));
    }

    /**
     * Unlike the SDK, which uploads in the background, the write here runs on the calling thread.
     * The returned task is already complete when the method returns, so a caller on the main
     * thread blocks on file I/O.
     */
    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        UploadTask task = new UploadTask(source.getTask());
        try {
            write(bytes);
            source.setResult(task.newSnapshot());
        } catch (IOException e) {
            source.setException(StorageException.unknown(e.getMessage(), e));
        }
        return task;
    }

    /** Uploads the content behind a file:// or content:// URI. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        UploadTask task = new UploadTask(source.getTask());
        try {
            // The whole content behind the URI is read into memory and written on the calling
            // thread. The task is finished before it is returned, unlike the SDK's background
            // upload.
            InputStream in = LocalFirebase.context().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            write(LocalFirebase.readFully(in));
            source.setResult(task.newSnapshot());
        } catch (IOException e) {
            source.setException(StorageException.unknown(e.getMessage(), e));
        }
        return task;
    }

    private synchronized void write(byte[] bytes) throws IOException {
        if (path.isEmpty()) {
            throw new IOException("Cannot upload to the root of the bucket");
        }
        File file = file();
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".upload");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            return Tasks.forException(StorageException.notFound());
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            return Tasks.forException(StorageException.notFound());
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(StorageException.unknown("the maximum allowed buffer size was exceeded.", null));
        }
        try {
            // The read happens on the calling thread and the task comes back already finished,
            // whereas the SDK downloads in the background.
            return Tasks.forResult(LocalFirebase.readFully(new FileInputStream(file)));
        } catch (IOException e) {
            return Tasks.forException(StorageException.unknown(e.getMessage(), e));
        }
    }

    public Task<Void> delete() {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            return Tasks.forException(StorageException.notFound());
        }
        if (!file.delete()) {
            return Tasks.forException(StorageException.unknown("Cannot delete " + LocalFirebase.join(path), null));
        }
        return Tasks.forResult(null);
    }
}
