/*
 * Adapts an app-level api.ApiRequest into a Volley Request<String>. The URL, headers, form
 * parameters and body come from the wrapped request, and the future passed in as listener receives
 * the result. A 2xx body is reshaped by the wrapped request's raw-body mode: "html" is
 * Base64-encoded into a JSON object, "plainText" passes through unchanged, and anything else gets
 * an httpCode field added. GET responses with a start or end time also get a cache entry that
 * expires relative to now.
 */
package app.api;

import android.util.Base64;

import app.secure.GeoUtils;

import app.core.JsonData;

import auth2.ConfigManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

public class ApiRequest extends Request<String> {
    private Response.Listener<String> listener;
    /**
     * Wrapped app request, read for the path, headers, params, body, raw-body mode and cache
     * times.
     */
    api.ApiRequest request;
    /**
     * Volley method code, kept so that parseNetworkResponse can restrict caching to GET.
     */
    int method;
    private static final String JSON_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");
    private static final String FORM_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");

    public ApiRequest(api.ApiRequest request, RequestFuture<String> listener, int method, int timeOut) {
        super(method, GeoUtils.buildUrl(request.getPath(), request.getQueryParams()), listener);
        this.request = request;
        this.method = method;
        this.listener = listener;
        // Zero retries, so each request is attempted once within the given timeout.
        setRetryPolicy(new DefaultRetryPolicy(timeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (request.getUserId() != null) {
            setTag(request.getUserId());
        }
    }

    /**
     * Text already starting with "{" is treated as JSON and gets httpCode. Any other text is
     * stored under "html" in a new object, without an httpCode.
     */
    private String wrapHtml(final NetworkResponse response, String html) {
        if (html.startsWith("{")) {
            return addHttpCode(response, html);
        } else {
            JsonData jsonData = new JsonData("{}");
            jsonData.putString("html", html);
            return jsonData.toString();
        }
    }

    private String addHttpCode(final NetworkResponse response, String json) {
        JsonData jsonData = new JsonData(json);
        jsonData.putInt("httpCode", response.statusCode);
        return jsonData.toString();
    }

    private boolean isSuccess(final NetworkResponse response) {
        // Integer division groups status codes by hundreds: 204/100 is 2 and passes, while 302/100
        // is 3 and fails.
        return response.statusCode/100 == 2;
    }

    @Override
    protected Response<String> parseNetworkResponse(final NetworkResponse response) {
        String data = null;
        Cache.Entry cacheEntry;
        // A non-2xx response leaves data null, so the listener receives null.
        if (isSuccess(response)) {
            data = new String(response.data);
            String rawBody = request.getRawBody();
            switch (rawBody) {
                case "html":
                    // Only NO_PADDING is set, so the trailing '=' is dropped, while Android's
                    // Base64 still breaks lines every 76 characters.
                    data = Base64.encodeToString(data.getBytes(), Base64.NO_PADDING);
                    data = wrapHtml(response, data);
                    break;
                case "plainText":
                    break;
                default:
                    data = addHttpCode(response, data);
                    break;
            }
        }
        // Only GETs that have a time window and a non-null body without an "error" substring are
        // cached, so error payloads are never cached.
        if (method == Request.Method.GET && (request.getEndTime() > 0 || request.getStartTime() > 0) && data != null && !data.contains("error")) {
            cacheEntry = parseCacheEntry(response, request.getEndTime(), request.getStartTime());
        } else {
            cacheEntry = null;
        }
        return Response.success(data, cacheEntry);
    }

    /**
     * Times are in seconds. With startTime 60 and endTime 300, softTtl is now+60 s, after which
     * Volley refreshes, and ttl is now+300 s, after which the entry expires. The cached bytes are
     * the raw body, not the reshaped string. serverDate stays 0 without a Date header.
     */
    private Cache.Entry parseCacheEntry(NetworkResponse response, long endTime, long startTime) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String dateCacheHeader = headers.get("Date");
        if (dateCacheHeader != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(dateCacheHeader);
        }
        String headerValue = headers.get("ETag");
        Cache.Entry cacheEntry = new Cache.Entry();
        cacheEntry.data = response.data;
        cacheEntry.etag = headerValue;
        cacheEntry.softTtl = (now+(startTime*1000));
        cacheEntry.ttl = (now + (endTime*1000));
        cacheEntry.serverDate = serverDate;
        cacheEntry.responseHeaders = headers;
        return cacheEntry;
    }

    @Override
    protected void deliverResponse(String response) {
        // Hands the parsed string to the future, which unblocks ApiClient's get().
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            Map<String, String> params = getParams();
            if (params != null && params.size() > 0) {
                return super.getBody();
            } else if (request.getBody() != null) {
                return request.getBody().toString().getBytes("utf-8");
            }
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s",
                          request.getBody().toString(), "utf-8");
        }
        return null;
    }

    @Override
    public String getBodyContentType() {
        // Requests whose path contains the selected config's auth URL (the token calls) are sent
        // as form-encoded; all others are sent as JSON.
        if (request.getPath().contains(ConfigManager.getInstance().getSelectedConfig().getAuthUrl().toString())) {
            return FORM_CONTENT_TYPE;
        } else {
            return JSON_CONTENT_TYPE;
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Headers come straight from the wrapped request; OkHttpStack adds each one to the
        // outgoing call.
        return request.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() {
        return request.getParameters();
    }

}
