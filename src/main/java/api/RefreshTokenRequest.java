/*
 * Builds a POST to the v2 accesstokens URI with grant_type refresh_token, sending the stored API
 * refresh token as a header; getBaseUrl returns null.
 */
package api;

import auth2.AuthTokenManager;

public class RefreshTokenRequest extends ApiRequest {
  public RefreshTokenRequest() {
    super(HttpMethod.POST);
    setPath(buildAuthV2Uri("accesstokens").toString());
    addHeader("Content-Type", "application/x-www-form-urlencoded");

    String token = AuthTokenManager.getInstance().getApiRefreshToken();
    addHeader("refresh_token", token);

    addParameter("grant_type", "refresh_token");
  }

  @Override
  public String getBaseUrl() {
    return null;
  }
}
