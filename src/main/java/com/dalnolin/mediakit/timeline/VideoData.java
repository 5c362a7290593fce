/*
 * An immutable holder: the constructor sets every field once, and the same-named accessors return
 * them. Values are stored as given, with no range checks between start, end and duration.
 */
package com.dalnolin.mediakit.timeline;

/**
 * One clip on the timeline: its id, path, duration and the used start/end (ms).
 */
public class VideoData {
    private final String id;
    private final String path;
    private final long durationMs;
    private final long startMs;
    private final long endMs;

    public VideoData(String id, String path, long durationMs, long startMs, long endMs) {
        this.id = id;
        this.path = path;
        this.durationMs = durationMs;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public String id() {
        return id;
    }

    public String path() {
        return path;
    }

    public long durationMs() {
        return durationMs;
    }

    public long startMs() {
        return startMs;
    }

    public long endMs() {
        return endMs;
    }
}
