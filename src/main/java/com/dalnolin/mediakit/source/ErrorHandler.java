package com.dalnolin.mediakit.source;

/**
 * Receives errors a source meets while it is being prepared.
 */
public interface ErrorHandler {
    /**
     * MediaSource calls this from its constructor when copying a content Uri fails.
     */
    void onError(Exception e);
}
