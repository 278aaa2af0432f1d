package com.torvodor.reader.lib.util;

/**
 * Receives the outcome of a CallableTask on the main thread.
 */
public interface TaskCallback<T> {

    void success(T result);

    void error(Exception e);
}
