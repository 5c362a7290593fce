/*
 * Builds an OkHttp GET request with no body: the builder from generateRequestBuilder receives GET,
 * the request url and the tag.
 */
package com.dalnolin.mediakit.request;

import com.dalnolin.mediakit.base.NoBodyRequest;
import com.dalnolin.mediakit.http.HttpMethod;

import okhttp3.Request;
import okhttp3.RequestBody;

public class GetRequest<T> extends NoBodyRequest<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Request generateRequest(RequestBody body) {
        return generateRequestBuilder(body).get().url(url).tag(tag).build();
    }
}
