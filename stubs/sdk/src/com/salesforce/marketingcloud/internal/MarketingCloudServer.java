// Stand-in for the marketing-cloud SDK, which no registry serves; written from its callers in the app.
package com.salesforce.marketingcloud.internal;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's blocking JSON calls to the server it was configured with. The server answers HTTP 200
 * with a JSON object, or with {"errors":[...]} when the call failed; a failed call gives null.
 */
public final class MarketingCloudServer {

    private static final String TAG = "~!MarketingCloudServer";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();
    private final HttpUrl baseUrl;

    public MarketingCloudServer(String baseUrl) {
        this.baseUrl = HttpUrl.get(baseUrl);
    }

    /** Calls baseUrl/segments... (each segment URL-encoded); body is sent as JSON when not null. */
    public JsonObject call(String method, JsonObject body, String... segments) {
        HttpUrl.Builder url = baseUrl.newBuilder();
        for (String segment : segments) {
            url.addPathSegment(segment);
        }
        Request request = new Request.Builder()
                .url(url.build())
                .method(method, body == null ? null : RequestBody.create(body.toString(), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            JsonElement answer = JsonParser.parseString(response.body().string());
            if (!response.isSuccessful() || !answer.isJsonObject() || answer.getAsJsonObject().has("errors")) {
                Log.w(TAG, method + " " + request.url() + " failed: " + response.code() + " " + answer);
                return null;
            }
            return answer.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, method + " " + request.url() + " failed", e);
            return null;
        }
    }
}
