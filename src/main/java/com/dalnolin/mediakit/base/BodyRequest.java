package com.dalnolin.mediakit.base;

import okhttp3.RequestBody;

/**
 * A request that sends a body; empty until upRequestBody sets one.
 */
public abstract class BodyRequest<T, R extends BodyRequest> extends BaseRequest<T, R> {
    /**
     * An empty body with no media type, so a request sent without upRequestBody still carries a
     * body.
     */
    private RequestBody requestBody = RequestBody.create(new byte[0], null);

    public BodyRequest(String url) {
        super(url);
    }

    @SuppressWarnings("unchecked")
    public R upRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return (R) this;
    }

    @Override
    public RequestBody generateRequestBody() {
        return requestBody;
    }
}
