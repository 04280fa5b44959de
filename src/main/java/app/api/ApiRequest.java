package app.api;

import android.util.Base64;

import app.secure.GeoUtils;

import app.core.JsonData;

import auth2.ConfigManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import w0.e_2;
import w0.k_2;
import w0.m_2;
import w0.o_2;
import w0.u_2;

import x0.g_2;

/**
 * Adapts an api.ApiRequest to the queue's request type. The URL is built from the path and query
 * params.
 */
public class ApiRequest extends m_2<String> {
    private o_2.b_2<String> listener;
    api.ApiRequest request;
    int method;
    private static final String JSON_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");
    private static final String FORM_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");

    public ApiRequest(api.ApiRequest request, x0.m_2<String> listener, int method, int timeOut) {
        super(method, GeoUtils.buildUrl(request.getPath(), request.getQueryParams()), listener);
        this.request = request;
        this.method = method;
        this.listener = listener;
        Q(new e_2((int) timeOut, 0, 1f));
        if (request.getUserId() != null) {
            U(request.getUserId());
        }
    }

    /**
     * A body starting with "{" is treated as JSON and only gets httpCode. Anything else is wrapped
     * as {"html": ...}.
     */
    private String wrapHtml(final k_2 response, String html) {
        if (html.startsWith("{")) {
            return addHttpCode(response, html);
        } else {
            JsonData jsonData = new JsonData("{}");
            jsonData.putString("html", html);
            return jsonData.toString();
        }
    }

    private String addHttpCode(final k_2 response, String json) {
        JsonData jsonData = new JsonData(json);
        jsonData.putInt("httpCode", response.a);
        return jsonData.toString();
    }

    private boolean isSuccess(final k_2 response) {
        // Integer division keeps only the status class: 204 gives 2 and counts, while 304 gives 3
        // and does not.
        return response.a/100 == 2;
    }

    @Override
    protected o_2<String> L(final k_2 response) {
        String data = null;
        w0.b_2.a_2 cacheEntry;
        // Non-2xx responses leave data null. Html bodies are Base64-encoded first, and Base64
        // output never starts with "{", so they are always wrapped. Only the default case adds
        // httpCode, which needs a JSON body.
        if (isSuccess(response)) {
            data = new String(response.b);
            String rawBody = request.getRawBody();
            switch (rawBody) {
                case "html":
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
        // method code 0 is GET
        if (method == 0 && (request.getEndTime() > 0 || request.getStartTime() > 0) && data != null && data.contains("error")) {
            cacheEntry = parseCacheEntry(response, request.getEndTime(), request.getStartTime());
        } else {
            cacheEntry = null;
        }
        return o_2.c(data, cacheEntry);
    }

    /**
     * The start and end times are in seconds and are added to the current time in milliseconds.
     * For example, endTime 300 gives now + 300000. The server date is 0 when there is no Date
     * header.
     */
    private w0.b_2.a_2 parseCacheEntry(k_2 response, long endTime, long startTime) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.c;
        long serverDate = 0;
        String dateCacheHeader = headers.get("Date");
        if (dateCacheHeader != null) {
            serverDate = g_2.e(dateCacheHeader);
        }
        String headerValue = headers.get("ETag");
        w0.b_2.a_2 cacheEntry = new w0.b_2.a_2();
        cacheEntry.a = response.b;
        cacheEntry.b = headerValue;
        cacheEntry.f = (now+(startTime*1000));
        cacheEntry.e = (now + (endTime*1000));
        cacheEntry.c = serverDate;
        cacheEntry.g = headers;
        return cacheEntry;
    }

    @Override
    protected void k(String response) {
        listener.b(response);
    }

    /**
     * Form parameters take precedence. Otherwise the body's toString is sent as UTF-8. With
     * neither, null is returned.
     */
    @Override
    public byte[] o() {
        try {
            Map<String, String> params = u();
            if (params != null && params.size() > 0) {
                return super.o();
            } else if (request.getBody() != null) {
                return request.getBody().toString().getBytes("utf-8");
            }
        } catch (UnsupportedEncodingException uee) {
            u_2.f("Unsupported Encoding while trying to get the bytes of %s using %s",
                          request.getBody().toString(), "utf-8");
        }
        return null;
    }

    @Override
    public String p() {
        // Requests whose path contains the selected config URL are sent as form-encoded; all
        // others are sent as JSON.
        if (request.getPath().contains(ConfigManager.getInstance().getSelectedConfig().getUrl().toString())) {
            return FORM_CONTENT_TYPE;
        } else {
            return JSON_CONTENT_TYPE;
        }
    }

    @Override
    public Map<String, String> s() {
        return request.getHeaders();
    }

    @Override
    protected Map<String, String> u() {
        return request.getParameters();
    }

}
