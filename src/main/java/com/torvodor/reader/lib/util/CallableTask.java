/*
 * invoke queues each Callable on the shared EXECUTOR, and MAIN_HANDLER posts the outcome back:
 * success with the returned value, or error with the Exception after it is logged. Callbacks of
 * different calls can arrive in any order, since each is posted when its own call finishes.
 */
package com.torvodor.reader.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a Callable off the main thread and hands its result, or the exception it threw, to the
 * callback on the main thread.
 */
public class CallableTask {
    private static final String TAG = "CallableTask";

    /**
     * A cached pool starts a thread when none is idle, so calls never wait in a queue behind slow
     * ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static <T> void invoke(final Callable<T> callable, final TaskCallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = callable.call();
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result);
                        }
                    });
                } catch (final Exception e) {
                    // Only Exception is caught: an Error thrown by call reaches neither callback
                    // method.
                    Log.e(TAG, e.getMessage(), e);
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(e);
                        }
                    });
                }
            }
        });
    }
}
