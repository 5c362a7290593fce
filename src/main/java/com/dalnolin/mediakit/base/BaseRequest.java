package com.dalnolin.mediakit.base;

import com.dalnolin.mediakit.http.HttpMethod;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A request to url, run with OkHttp; subclasses give the method and build the okhttp3 Request.
 */
public abstract class BaseRequest<T, R extends BaseRequest> {
    /**
     * One client is shared by every request, so OkHttp's connection and thread pools are reused
     * across instances.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    protected String url;
    protected Object tag;

    public BaseRequest(String url) {
        this.url = url;
    }

    public abstract HttpMethod getMethod();

    public abstract RequestBody generateRequestBody();

    public abstract Request generateRequest(RequestBody body);

    /**
     * Returns a plain builder. body is ignored here and left to subclasses.
     */
    protected Request.Builder generateRequestBuilder(RequestBody body) {
        return new Request.Builder();
    }

    /**
     * Blocks the calling thread. The caller must close the returned Response.
     */
    public Response execute() throws IOException {
        return CLIENT.newCall(generateRequest(generateRequestBody())).execute();
    }
}
