/*
 * Builds a client-credentials POST to the auth service's v2 accesstokens URI, sending the client
 * id and secret from AuthTokenManager as an HTTP Basic header.
 */
package api;

import android.util.Base64;

import auth2.AuthTokenManager;

import java.io.UnsupportedEncodingException;

public class ClientCredentialsRequest extends ApiRequest {
  private static final String TAG = ClientCredentialsRequest.class.getName();
  private static String authPath = "accesstokens";

  public ClientCredentialsRequest() {
    super(HttpMethod.POST);
    setPath(buildAuthV2Uri(authPath).toString());
    addHeader("Content-Type", "application/x-www-form-urlencoded");

    try {
      String auth =
              AuthTokenManager.getInstance().getClientId()
                      + ":"
                      + AuthTokenManager.getInstance().getClientSecret();
      // The header value is "Basic " plus Base64 of "id:secret" in UTF-8, and NO_WRAP keeps it on
      // one line. If the encoding call throws, no Authorization header is added.
      auth =
              "Basic "
                      + Base64.encodeToString(
                      auth.getBytes("UTF-8"), Base64.NO_WRAP);
      addHeader("Authorization", auth);
    } catch (UnsupportedEncodingException e) {
      // This should never happen
    }

    addParameter("grant_type", "client_credentials");
    addParameter("bizType", "B2C");
  }

  @Override
  public String getBaseUrl() {
    // Returns null whatever setBaseUrl or setAuthType stored; the path already holds the full auth
    // URL.
    return null;
  }
}
