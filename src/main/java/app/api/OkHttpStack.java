package app.api;

import c7.a0_2;
import c7.b0_2;
import c7.c0_2;
import c7.w_2;
import c7.y_2;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import w0.g_2;
import w0.m_2;

import x0.h_2;

/**
 * Builds a new client for every request. The request's timeout in milliseconds is passed to three
 * builder settings, and certificate pinning is then applied to the builder.
 */
public class OkHttpStack extends x0.b_2 {

    @Override
    public h_2 b(m_2<?> request, Map<String, String> headers) {
        y_2.a_2 okHttpClientBuilder = new y_2.a_2();
        long timeoutMs = request.C();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        okHttpClientBuilder.g(timeoutMs, unit);
        okHttpClientBuilder.Z(timeoutMs, unit);
        okHttpClientBuilder.d0(timeoutMs, unit);
        
        okHttpClientBuilder = CertificatePinning.Companion.getClientBuilderWithPinning(okHttpClientBuilder);

        a0_2.a_2 okHttpRequestBuilder = new a0_2.a_2();
        okHttpRequestBuilder.s(request.E());

        // The request's own headers go in before the extra headers passed in. A null value in
        // either map throws NullPointerException before anything is sent.
        Map<String, String> requestHeaders = request.s();
        for (String name : requestHeaders.keySet()) {
            String value = requestHeaders.get(name);
            Objects.requireNonNull(value);
            okHttpRequestBuilder.a(name, value);
        }
        for (String name : headers.keySet()) {
            String value = headers.get(name);
            Objects.requireNonNull(value);
            okHttpRequestBuilder.a(name, value);
        }
        applyMethod(okHttpRequestBuilder, request);

        c0_2 okHttpResponse = FirebasePerfOkHttpClient.execute(okHttpClientBuilder.d().a(okHttpRequestBuilder.b()));
        List<g_2> responseHeaders = new ArrayList<g_2>();
	    for (f6.m_2 url : okHttpResponse.headers()) {
	        responseHeaders.add(new g_2((String) url.c(), (String) url.d()));
	    }
        // The body length is narrowed to int. The body stream is passed on unread.
        return new h_2(okHttpResponse.code(),
                      responseHeaders,
                      (int) okHttpResponse.a().contentLength(),
                      okHttpResponse.a().byteStream());
    }

    /**
     * Returns null when the request has no body, so the method is applied with a null body.
     */
    private static b0_2 toRequestBody(m_2 request) {
        byte[] body = request.o();
        if (body == null) {
            return null;
        }
        return b0_2.create(w_2.g(request.p()), body);
    }

    /**
     * Codes 0, 1 and 2 match the GET, POST and PUT mapping in ApiClient. Any code outside -1..7
     * throws.
     */
    private static void applyMethod(a0_2.a_2 builder, m_2<?> r) {
        int method = r.t();
        switch (method) {
            case -1:
                // Legacy method code: a body is only attached when the request has one
                byte[] postBody = r.w();
                if (postBody != null) {
                    builder.m(b0_2.create(w_2.g(r.x()), postBody));
                }
                break;
            case 0:
                // GET
                builder.g();
                break;
            case 3:
                builder.d();
                break;
            case 1:
                // POST
                builder.m(toRequestBody(r));
                break;
            case 2:
                // PUT
                builder.n(toRequestBody(r));
                break;
            case 4:
                builder.h();
                break;
            case 5:
                builder.k("OPTIONS", null);
                break;
            case 6:
                builder.k("TRACE", null);
                break;
            case 7:
                builder.l(toRequestBody(r));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

}
