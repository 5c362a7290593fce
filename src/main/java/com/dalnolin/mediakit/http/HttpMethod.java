package com.dalnolin.mediakit.http;

/**
 * HTTP methods of the requests in com.dalnolin.mediakit.request.
 */
public enum HttpMethod {
    /**
     * Only these two methods exist; a request using any other needs a new constant.
     */
    GET,
    POST
}
