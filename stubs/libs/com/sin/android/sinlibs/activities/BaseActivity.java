/*
 * Stand-in for com.sin.android.sinlibs (never published): the base activity, with the two ways
 * of running a Callable that DrawerActivity uses.
 */
package com.sin.android.sinlibs.activities;

import android.app.Activity;

import com.sin.android.sinlibs.base.Callable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class BaseActivity extends Activity {
    /**
     * Runs the callable with these arguments on the UI thread and returns once it has run, so a
     * background caller sees what it did.
     */
    public void safeCall(final Callable callable, final Object... args) {
        FutureTask<Void> task = new FutureTask<>(() -> callable.call(args), null);
        runOnUiThread(task);
        try {
            task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the callable with these arguments on a new background thread. */
    public void asynCall(final Callable callable, final Object... args) {
        new Thread(() -> callable.call(args)).start();
    }
}
