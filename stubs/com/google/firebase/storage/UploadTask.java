// Stand-in for com.google.firebase.storage.UploadTask of the unserved firebase-storage library: the
// upload of one object of the local Cloud Storage (see FirebaseStorage), a Task of the served
// play-services-tasks that completes once the object is written.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Wraps a Task that a TaskCompletionSource controls and forwards each overridden listener,
 * continuation and state call to it. The listener methods return this object, so chained calls
 * keep the UploadTask type. Unlike the SDK's UploadTask, it has no pause, resume or cancel and no
 * progress listeners, and the task it wraps is already complete when StorageReference returns it.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** The state of a finished upload. */
    public class TaskSnapshot {
        /**
         * The snapshot is empty, unlike the SDK's, which reports bytes transferred, total byte
         * count and metadata.
         */
        TaskSnapshot() {
        }
    }

    private final Task<TaskSnapshot> delegate;

    UploadTask(Task<TaskSnapshot> delegate) {
        this.delegate = delegate;
    }

    TaskSnapshot newSnapshot() {
        return new TaskSnapshot();
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        delegate.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        delegate.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        delegate.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        delegate.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        delegate.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        delegate.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        delegate.addOnCompleteListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(Activity activity, OnCompleteListener<TaskSnapshot> listener) {
        delegate.addOnCompleteListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(Executor executor, OnCompleteListener<TaskSnapshot> listener) {
        delegate.addOnCompleteListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnCanceledListener(OnCanceledListener listener) {
        delegate.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        delegate.addOnCanceledListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        delegate.addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Continuation<TaskSnapshot, R> continuation) {
        return delegate.continueWith(continuation);
    }

    @Override
    public <R> Task<R> continueWith(Executor executor, Continuation<TaskSnapshot, R> continuation) {
        return delegate.continueWith(executor, continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return delegate.continueWithTask(continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor executor, Continuation<TaskSnapshot, Task<R>> continuation) {
        return delegate.continueWithTask(executor, continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<TaskSnapshot, R> continuation) {
        return delegate.onSuccessTask(continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<TaskSnapshot, R> continuation) {
        return delegate.onSuccessTask(executor, continuation);
    }

    @Override
    public Exception getException() {
        return delegate.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return delegate.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return delegate.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return delegate.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return delegate.isSuccessful();
    }
}
