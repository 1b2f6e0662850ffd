// Stand-in for Play services' Tasks: blocks until a task is done.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        synchronized (task) {
            while (!task.isComplete()) task.wait();
        }
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
