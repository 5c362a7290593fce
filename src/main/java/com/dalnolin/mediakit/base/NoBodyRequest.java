package com.dalnolin.mediakit.base;

import okhttp3.RequestBody;

/**
 * A request that sends no body.
 */
public abstract class NoBodyRequest<T, R extends NoBodyRequest> extends BaseRequest<T, R> {

    public NoBodyRequest(String url) {
        super(url);
    }

    @Override
    public RequestBody generateRequestBody() {
        // Null means no body, which OkHttp requires for GET requests.
        return null;
    }
}
