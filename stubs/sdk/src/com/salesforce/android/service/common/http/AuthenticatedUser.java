// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.http;

/**
 * The signed-in user the SDK acts for: its id, and the OAuth access token sent with each request.
 */
public class AuthenticatedUser {

    private final String userId;
    private final String authToken;

    public AuthenticatedUser(String userId, String authToken) {
        this.userId = userId;
        this.authToken = authToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuthToken() {
        return authToken;
    }
}
