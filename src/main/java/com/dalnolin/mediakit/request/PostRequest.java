/*
 * Builds an OkHttp POST request: the builder from generateRequestBuilder receives the given body
 * as the POST payload, plus the url and tag.
 */
package com.dalnolin.mediakit.request;

import com.dalnolin.mediakit.base.BodyRequest;
import com.dalnolin.mediakit.http.HttpMethod;

import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest<T> extends BodyRequest<T, PostRequest<T>> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Request generateRequest(RequestBody body) {
        return generateRequestBuilder(body).post(body).url(url).tag(tag).build();
    }

}
