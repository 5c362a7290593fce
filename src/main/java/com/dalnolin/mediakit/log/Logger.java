/*
 * Logging interface with debug, warning and error-with-throwable levels, each keyed by a tag.
 */
package com.dalnolin.mediakit.log;

public interface Logger {

    void debug(String tag, String message);

    void warning(String tag, String message);

    void error(String tag, String message, Throwable error);
}
