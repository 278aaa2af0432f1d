package com.torvodor.reader.lib.model;

import java.util.Map;

/**
 * A response body of the form {"content": ..., "metadata": {...}}.
 */
public class ResponseResources<T> {

    private T content;

    private Map<String, Object> metadata;

    public T getContent() {
        return content;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
