package com.zaldeno.movielist;

import java.util.concurrent.ExecutionException;

/**
 * Contract for a background task whose result can be awaited or fetched, and which can be asked to
 * stop.
 */
public interface Cancelable<T> {
    // Asks the task to cancel.
    public boolean requestCancel();

    // Waits until the task is finished.
    public void await() throws InterruptedException;

    // Waits until the task is finished and returns its result.
    public T get() throws InterruptedException, ExecutionException;

}
