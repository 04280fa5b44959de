/*
 * Plugs OkHttp into Volley as its HTTP transport. For each request, executeRequest builds a fresh
 * client with the request's timeout for connect, read and write, plus certificate pinning. It
 * copies the request's headers and then Volley's extra headers, and sets the method and body
 * through applyMethod. The call runs through Firebase Performance's wrapper, and the OkHttp
 * response is converted back into a Volley HttpResponse with its status, headers, length and body
 * stream.
 */
package app.api;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;

import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;

import kotlin.Pair;

public class OkHttpStack extends BaseHttpStack {

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
        // A new builder for each call lets every request carry its own timeout.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        long timeoutMs = request.getTimeoutMs();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        okHttpClientBuilder.connectTimeout(timeoutMs, unit);
        okHttpClientBuilder.readTimeout(timeoutMs, unit);
        okHttpClientBuilder.writeTimeout(timeoutMs, unit);
        
        // The pinning helper returns the builder to keep using, so the result is reassigned.
        okHttpClientBuilder = CertificatePinning.PinningCompanion.applyPinning(okHttpClientBuilder);

        okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(request.getUrl());

        Map<String, String> requestHeaders = request.getHeaders();
        // Headers are added, not set, so a name present in both maps is sent twice. A null value
        // throws before the call is made.
        for (String name : requestHeaders.keySet()) {
            String value = requestHeaders.get(name);
            Objects.requireNonNull(value);
            okHttpRequestBuilder.addHeader(name, value);
        }
        for (String name : headers.keySet()) {
            String value = headers.get(name);
            Objects.requireNonNull(value);
            okHttpRequestBuilder.addHeader(name, value);
        }
        applyMethod(okHttpRequestBuilder, request);

        Response okHttpResponse = FirebasePerfOkHttpClient.execute(okHttpClientBuilder.build().newCall(okHttpRequestBuilder.build()));
        List<Header> responseHeaders = new ArrayList<Header>();
	    for (Pair<? extends String, ? extends String> header : okHttpResponse.headers()) {
	        responseHeaders.add(new Header(header.getFirst(), header.getSecond()));
	    }
        // contentLength is -1 when the length is unknown, and that -1 is passed to Volley as is.
        return new HttpResponse(okHttpResponse.code(),
                      responseHeaders,
                      (int) okHttpResponse.body().contentLength(),
                      okHttpResponse.body().byteStream());
    }

    /**
     * Returns an empty body when the request has no body, so the method is applied with an empty body.
     */
    private static RequestBody toRequestBody(Request request) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        // The media type is ApiRequest's choice, form-encoded or JSON, so the body is labelled the
        // same way the request described it.
        return RequestBody.create(MediaType.get(request.getBodyContentType()), body);
    }

    private static void applyMethod(okhttp3.Request.Builder builder, Request<?> r) throws AuthFailureError {
        int method = r.getMethod();
        switch (method) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // Legacy method code: a body is only attached when the request has one
                byte[] postBody = r.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.get(r.getPostBodyContentType()), postBody));
                }
                break;
            case Request.Method.GET:
                // GET, DELETE, HEAD, OPTIONS and TRACE are sent without a body, even if the
                // request has one.
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(toRequestBody(r));
                break;
            case Request.Method.PUT:
                builder.put(toRequestBody(r));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(toRequestBody(r));
                break;
            default:
                // Any unmapped method code throws, so the request fails before it is sent.
                throw new IllegalStateException("Unknown method type.");
        }
    }

}
