package auth2;

import android.text.TextUtils;

import app.core.DataStore;
import app.core.ErrorResponse;
import app.core.JsonData;

import appconfig.AppConfig;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the storage and retrieval of the app's auth tokens.
 */
public class AuthTokenManager implements ConfigListener {

    /**
     * Filled on the first getConfig() call and never cleared in this class, so later selection
     * changes in ConfigManager are not picked up here. If the lookup returned null, it is retried
     * on the next call.
     */
    private AppConfig config;

    /**
     * Private so that the holder below is the only way to get an instance. The JVM creates it
     * lazily and once, on the first getInstance() call.
     */
    private AuthTokenManager() {
    }

    public static AuthTokenManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public static final AuthTokenManager instance = new AuthTokenManager();
    }

    /**
     * Gets the API client's access token.
     *
     * @return The access token; null if none is stored.
     */
    public String getApiAccessToken() {
        // Retrieve the stored tokens from DataStore
        JsonData tokenContainer = DataStore.getInstance().getData("ApiAccessTokenContainer");

        return tokenContainer != null ? tokenContainer.getString("accessToken") : null;
    }

    /**
     * Gets the API client's refresh token.
     *
     * @return The refresh token; null if none is stored.
     */
    public String getApiRefreshToken() {
        // Retrieve the stored tokens from DataStore
        JsonData tokenContainer = DataStore.getInstance().loadSecure("ApiAccessTokenContainer");

        return tokenContainer != null ? tokenContainer.getString("refreshToken") : null;
    }

    public AppConfig getConfig() {
        if (config == null) {
            // Requires ConfigManager.init() to have run; before that its config map is null.
            config = getConfigController().getSelectedConfig();
        }

        return config;
    }

    public ConfigManager getConfigController() {
        return ConfigManager.getInstance();
    }

    public String getClientId() {
        return getConfig().getClientId();
    }

    public String getClientSecret() {
        return getConfig().getClientSecret();
    }

    /**
     * Gets the member's access token.
     *
     * @return The access token; null if none is stored.
     */
    public String getMemberAccessToken() {
        // Retrieve the stored tokens from DataStore
        JsonData tokenContainer = DataStore.getInstance().getData("MemberAccessTokenContainer");

        return tokenContainer != null ? tokenContainer.getString("memberAccessToken") : null;
    }


    /**
     * Gets the member's refresh token.
     *
     * @return The refresh token; null if none is stored.
     */

    public String getMemberRefreshToken() {
        // Retrieve the stored tokens from DataStore
        JsonData tokenContainer = DataStore.getInstance().loadSecure("MemberAccessTokenContainer");

        return tokenContainer != null ? tokenContainer.getString("memberRefreshToken") : null;
    }


    public void registerListener() {
        getConfigController().addListener(this);
    }

    /**
     * Checks if the current access token is present and not expired.
     *
     * @return true if the access token is still valid; false otherwise.
     */
    public boolean hasValidApiAccessToken() {
        // Check the API access expiration date
        JsonData tokenContainer = DataStore.getInstance().loadSecure("ApiAccessTokenContainer");

        // All three must hold. A missing container, an empty token, or an expiration equal to or
        // before now all count as invalid.
        return (tokenContainer != null && !TextUtils.isEmpty(tokenContainer.getString("accessToken"))
                && tokenContainer.getLong("accessTokenExpiration") > System.currentTimeMillis());
    }

    public boolean hasApiRefreshToken() {
        return !TextUtils.isEmpty(getApiRefreshToken());
    }


    /**
     * Checks if the current member access token is present and not expired.
     *
     * @return true if the access token is still valid; false otherwise.
     */
    public boolean hasValidMemberAccessToken() {
        // Check the member access expiration date
        JsonData tokenContainer = DataStore.getInstance().loadSecure("MemberAccessTokenContainer");

        // Same rule as the API check. The expiration is stored as absolute epoch milliseconds by
        // saveMemberToken.
        return (tokenContainer != null && !TextUtils.isEmpty(tokenContainer.getString("memberAccessToken"))
                && tokenContainer.getLong("memberAccessTokenExpiration") > System.currentTimeMillis());
    }


    /**
     * Stores the API access and refresh tokens.
     *
     * @param tokenResponse The token response as a JSON string.
     * @return true if the response was successful and the tokens were stored.
     * @throws JSONException if the tokens could not be written.
     */
    public boolean saveApiToken(String tokenResponse) throws JSONException {
        // On a failed response nothing is written, so any previously stored tokens stay in place.
        ErrorResponse response = new ErrorResponse(tokenResponse);
        if (response.isSuccess()) {
            // Store the token, expiration, and refresh token in DataStore
            JSONObject obj = new JSONObject();
            obj.put("accessToken", response.getString("accessToken"));
            obj.put("refreshToken", response.getString("refreshToken"));
            // Stored as an absolute time so later checks need only compare with the clock. For
            // example, expiresIn 3600 gives now + 3,600,000 ms.
            obj.put("accessTokenExpiration",
                    System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(response.getLong("expiresIn")));
            // Access token, refresh token and expiry go into one container, so a save replaces all
            // three together.
            DataStore.getInstance().storeWithPolicy("ApiAccessTokenContainer", new JsonData(obj), "secure");

            return true;
        }
        return false;
    }

    /**
     * Stores the member access and refresh tokens
     *
     * @param tokenResponse The token response as a JSON string.
     */
    public boolean saveMemberToken(String tokenResponse) {
        // Unlike saveApiToken, a JSONException here is swallowed and reported as false.
        ErrorResponse response = new ErrorResponse(tokenResponse);
        try {
            if (response.isSuccess()) {
                // Member tokens are nested under "token", and their lifetime comes from "ttl" in
                // seconds.
                JsonData token = response.getObject("token");

                JSONObject obj = new JSONObject();
                obj.put("memberAccessToken", token.getString("memberAccessToken"));
                obj.put("memberRefreshToken", token.getString("memberRefreshToken"));
                obj.put("memberAccessTokenExpiration",
                        System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(token.getLong("ttl")));
                DataStore.getInstance().storeWithPolicy("MemberAccessTokenContainer", new JsonData(obj), "secure");
                return true;
            }
        } catch (JSONException e) {
            // A response that cannot be written is treated as a failure
        }

        return false;
    }


}
