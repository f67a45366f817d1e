// Stand-in for Firebase Storage's UploadTask: a Task that hands its calls on to the task of a TaskCompletionSource.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();

    public static class TaskSnapshot {
    }

    @Override
    public boolean isComplete() { return task.isComplete(); }

    @Override
    public boolean isSuccessful() { return task.isSuccessful(); }

    @Override
    public boolean isCanceled() { return task.isCanceled(); }

    @Override
    public TaskSnapshot getResult() { return task.getResult(); }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return task.getResult(type); }

    @Override
    public Exception getException() { return task.getException(); }

    /**
     * These methods return the inner task rather than this UploadTask, unlike Firebase, whose
     * upload task returns itself so the calls can be chained.
     */
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { return task.addOnSuccessListener(l); }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { return task.addOnSuccessListener(a, l); }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { return task.addOnSuccessListener(e, l); }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener l) { return task.addOnFailureListener(l); }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity a, OnFailureListener l) { return task.addOnFailureListener(a, l); }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor e, OnFailureListener l) { return task.addOnFailureListener(e, l); }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> c) { return task.continueWithTask(c); }
}
