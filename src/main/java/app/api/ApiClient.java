/*
 * Sends API requests through two Volley queues, attaching auth headers and obtaining or refreshing
 * tokens through AuthTokenManager before each call. execute picks an auth scheme from the
 * request's base-URL value, then blocks on the main queue through performRequest. An error body
 * containing both "errors" and "105" makes it re-authenticate with reLogin set and retry once.
 * Token requests run through executeSync on the second queue. The single instance needs init with
 * a Context before any request, because both queues are created there.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.quaridor.ccmd.ui.CcmdActivity;

import api.ClientCredentialsRequest;
import api.RefreshTokenRequest;
import api.UserTokenRequest;

import app.core.ErrorResponse;
import app.core.JsonData;

import auth2.AuthTokenManager;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

public class ApiClient {
    /**
     * Main queue used by performRequest; null until init has run.
     */
    private RequestQueue queue;
    /**
     * Second queue, used only by executeSync, which all token requests go through.
     */
    private RequestQueue syncQueue;
    private Context context;
    /**
     * When execute last re-authenticated a non-member request; it limits those retries by time.
     */
    private Date lastRetry;

    /**
     * The holder class is loaded on first call, so the instance is created lazily and exactly
     * once.
     */
    public static ApiClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The context is replaced on every call, but the queues are built only on the first call, so
     * later calls keep the existing queues. Both queues share one OkHttpStack.
     */
    public void init(final Context context) {
        OkHttpStack stack;
        try {
            stack = new OkHttpStack();
        } catch (Exception e) {
            stack = new OkHttpStack();
        }
        this.context = context;
        if (queue == null) {
            queue = Volley.newRequestQueue(context, stack);
            syncQueue = Volley.newRequestQueue(context, stack);
        }
    }

    /**
     * Returns null when auth cannot be applied; otherwise it returns performRequest's body.
     * Member-auth requests always re-login and retry on a "105" error. Others retry only when
     * lastRetry is unset or more than one whole minute old. For example, 90 s ago gives toMinutes
     * 1 and no retry, while 120 s gives 2 and a retry.
     */
    public String execute(final api.ApiRequest request) {
        boolean authSuccess = applyAuth(request, false);
        String response = null;
        if (authSuccess) {
            response = performRequest(request);
            if (response != null && response.contains("errors")) {
                if (response.contains("105")) {
                    if ("memberAuthType".equalsIgnoreCase(request.getBaseUrl())) {
                        authSuccess = applyAuth(request, true);
                        if (authSuccess) {
                            response = performRequest(request);
                        }
                    } else if (lastRetry == null || TimeUnit.MILLISECONDS.toMinutes(new Date().getTime() - lastRetry.getTime()) > 1) {
                        // The timestamp is set before re-authenticating, so a failed re-login
                        // still counts as the window's retry.
                        lastRetry = new Date();
                        authSuccess = applyAuth(request, true);
                        if (authSuccess) {
                            response = performRequest(request);
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Blocks the calling thread until the request finishes. Any exception, including an HTTP
     * error, yields null, which the token methods treat as no token.
     */
    public String executeSync(final api.ApiRequest request) {
        RequestFuture<String> futureResponse = RequestFuture.newFuture();
        ApiRequest jsonRequest = new ApiRequest(request, futureResponse, toVolleyMethod(request), request.getTimeout());
        syncQueue.add(jsonRequest);
        String response = null;
        try {
            response = futureResponse.get();
        }
        catch (Exception e) {
        }
        return response;
    }

    /**
     * Blocks until the queued request completes. On failure of a request that was not cancelled,
     * a client error's body (with its httpCode) is the response.
     */
    private String performRequest(final api.ApiRequest request) {
        // Starting from "" means a NoConnectionError returns "" rather than null. A cancelled
        // request or a non-client error leaves errorResponse null, so the result is null.
        String response = "";
        RequestFuture<String> futureResponse = RequestFuture.newFuture();
        ApiRequest jsonRequest = new ApiRequest(request, futureResponse, toVolleyMethod(request), request.getTimeout());
        queue.add(jsonRequest);
        String errorResponse = null;
        try {
            response = futureResponse.get();
        } catch (InterruptedException | ExecutionException e) {
            if (!request.isCancelled()) {
                if (e.getCause() instanceof ClientError) {
                    NetworkResponse volleyResponse = ((ClientError) e.getCause()).networkResponse;
                    int statusCode = volleyResponse.statusCode;
                    String body = new String(volleyResponse.data);
                    JsonData jsonData = new JsonData(body);
                    // An empty error body becomes "", not an object that holds only httpCode.
                    if (jsonData.isEmpty()) {
                        errorResponse = "";
                    } else {
                        jsonData.putInt("httpCode", statusCode);
                        errorResponse = jsonData.toString();
                    }
                }
                if (e.getCause() instanceof NoConnectionError) {
                    return response;
                }
            }
            response = errorResponse;
        }
        return response;
    }

    /**
     * The base-URL value names the auth scheme. The combined scheme needs API auth first, then
     * member auth, and stops at the first failure. A null value needs no auth. Any other value
     * fails, so execute returns null.
     */
    private boolean applyAuth(final api.ApiRequest request, boolean reLogin) {
        if ("memberAuthType".equals(request.getBaseUrl())) {
            return applyMemberAuth(request, reLogin);
        } else if ("apiAuthType".equals(request.getBaseUrl())) {
            return applyApiAuth(request, reLogin);
        } else if ("contentAuthType".equals(request.getBaseUrl())) {
            return applyContentAuth(request, reLogin);
        } else if ("combinedAuthType".equals(request.getBaseUrl())) {
            return applyApiAuth(request, reLogin) && applyMemberAuth(request, reLogin);
        } else if (request.getBaseUrl() == null) {
            //no auth required
            return true;
        } else {
            return false;
        }
    }

    /**
     * ensureAccessToken is skipped while a valid member token exists and reLogin is false. The
     * headers are added even when the session could not be made active.
     */
    private boolean applyMemberAuth(final api.ApiRequest request, boolean reLogin) {
        boolean sessionActive = (AuthTokenManager.getInstance().hasValidMemberAccessToken() && !reLogin) || ensureAccessToken(reLogin);
        AuthTokenManager authTokenManager = AuthTokenManager.getInstance();
        request.addHeader("memberAccessToken", authTokenManager.getMemberAccessToken());
        request.addHeader("Content-Type","application/json");
        return sessionActive;
    }

    /**
     * The API token goes in an access_token header; applyContentAuth sends the same token as a
     * Bearer Authorization header instead.
     */
    private boolean applyApiAuth(final api.ApiRequest request, boolean reLogin) {
        boolean sessionActive = ensureAuthenticated(reLogin);
        AuthTokenManager authTokenManager = AuthTokenManager.getInstance();
        request.addHeader("access_token", authTokenManager.getApiAccessToken());
        request.addHeader("Content-Type","application/json");
        return sessionActive;
    }

    private boolean applyContentAuth(final api.ApiRequest request, boolean reLogin) {
        boolean sessionActive = ensureAuthenticated(reLogin);
        AuthTokenManager authTokenManager = AuthTokenManager.getInstance();
        request.addHeader("Authorization", "Bearer " + authTokenManager.getApiAccessToken());
        request.addHeader("Content-Type","application/json");
        return sessionActive;
    }

    /**
     * With an API refresh token, the refresh-token grant is tried first and client credentials are
     * the fallback. With reLogin (the backend rejected the token) the fallback fetches a new token
     * even while the stored one has not expired yet.
     */
    private boolean ensureAuthenticated(boolean reLogin) {
        AuthTokenManager authTokenManager = AuthTokenManager.getInstance();
        if (!authTokenManager.hasValidApiAccessToken() || reLogin) {
            if (authTokenManager.hasApiRefreshToken()) {
                // Refresh-token grant first; on failure, client credentials.
                boolean success = refreshMemberSession(reLogin);
                if (!success) {
                    success = refreshSession(reLogin);
                }
                return success;
            } else {
                return refreshSession(reLogin);
            }
        }
        return true;
    }

    /**
     * Synchronized on the instance, like the two refresh methods, so only one of these token
     * exchanges runs at a time. It exchanges the stored member refresh token for a member token
     * after first making sure an API token exists. It returns false without a request when no
     * refresh token is stored.
     */
    private synchronized boolean ensureAccessToken(boolean reLogin) {
        AuthTokenManager authTokenManager = AuthTokenManager.getInstance();
        //no valid member token exists
        if (!authTokenManager.hasValidMemberAccessToken() || reLogin) {
            //check if we have a refresh token also
            String refreshToken = authTokenManager.getMemberRefreshToken();
            if (!TextUtils.isEmpty(refreshToken)) {
                //check we have a valid session
                if (ensureAuthenticated(false)) {
                    UserTokenRequest userTokenRequest = new UserTokenRequest(refreshToken);
                    // The exchange is authenticated with the API token that ensureAuthenticated
                    // has just ensured.
                    userTokenRequest.addHeader("access_token", authTokenManager.getApiAccessToken());
                    String userAccessToken = executeSync(userTokenRequest);
                    if (userAccessToken != null) {
                        // If the response cannot be saved as a token, it is read as an error. A
                        // failure whose code is not "0" logs the user out on the UI thread through
                        // the activity's static instance, when one exists.
                        boolean tokenSaved = authTokenManager.saveMemberToken(userAccessToken);
                        if (tokenSaved) {
                            return true;
                        } else {
                            ErrorResponse errorCode = new ErrorResponse(userAccessToken);
                            if (errorCode.isFailure() && !"0".equalsIgnoreCase(errorCode.getErrorCode())) {
                                Activity activity = CcmdActivity.instance;
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CcmdActivity.instance.logout(null);
                                        }
                                    });
                                }
                            }
                        }
                        return false;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Exchanges the API refresh token for a new API token. reLogin bypasses the validity check. A
     * null or empty response, or a JSONException thrown inside the block, yields false.
     */
    synchronized boolean refreshMemberSession(boolean reLogin) {
        try {
            AuthTokenManager authTokenManager = AuthTokenManager.getInstance();
            if (authTokenManager.hasValidApiAccessToken() && !reLogin) {
                return true;
            }
            api.ApiRequest authRequest = new RefreshTokenRequest();
            String accessToken = executeSync(authRequest);
            if (!TextUtils.isEmpty(accessToken)) {
                return authTokenManager.saveApiToken(accessToken);
            }
            return false;
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Returns true without a request while the API token is valid and reLogin is false.
     */
    private synchronized boolean refreshSession(boolean reLogin) {
        try {
            AuthTokenManager authTokenManager = AuthTokenManager.getInstance();
            if (authTokenManager.hasValidApiAccessToken() && !reLogin) {
                return true;
            }
            // Client-credentials grant. A non-empty response is stored as the API token, and the
            // save result is returned.
            api.ApiRequest authRequest = new ClientCredentialsRequest();
            String accessToken = executeSync(authRequest);
            if (!TextUtils.isEmpty(accessToken)) {
                return authTokenManager.saveApiToken(accessToken);
            }
            return false;
        } catch (JSONException e) {
        }
        return false;
    }

    // Maps the request's HTTP method to the method code of the request queue (GET 0, POST 1, PUT 2)
    private int toVolleyMethod(final api.ApiRequest request) {
        if (api.ApiRequest.HttpMethod.POST == request.getMethod()) {
            return Request.Method.POST;
        } else if (api.ApiRequest.HttpMethod.GET == request.getMethod()) {
            return Request.Method.GET;
        } else if (api.ApiRequest.HttpMethod.PUT == request.getMethod()) {
            return Request.Method.PUT;
        } else {
            // Any other value maps to the legacy code. OkHttpStack attaches a POST body for it
            // only when a post body exists; otherwise the OkHttp builder keeps its default GET.
            return Request.Method.DEPRECATED_GET_OR_POST;
        }
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private ApiClient() {
    }

    private static class InstanceHolder {
        public static final ApiClient instance = new ApiClient();
    }
}
