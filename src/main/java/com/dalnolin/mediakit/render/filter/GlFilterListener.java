package com.dalnolin.mediakit.render.filter;

/**
 * Progress of a render or export job.
 */
public interface GlFilterListener {

    void onProgress(double progress);

    void onCompleted();

    void onCanceled();

    void onFailed(Exception exception);
}
