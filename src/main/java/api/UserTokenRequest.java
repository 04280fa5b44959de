/*
 * Builds a POST that sends the given member refresh token in a JSON body to
 * members/<accountNumber>/token under the member URI.
 */
package api;

import app.core.DataStore;
import app.core.JsonData;

import java.util.Locale;

public class UserTokenRequest extends ApiRequest {
  private static final String TAG = UserTokenRequest.class.getSimpleName();

  public UserTokenRequest(String refreshToken) {
    super(HttpMethod.POST);

    final String path = "members/%1$s/token";
    // The account number comes from the "UserData" entry in DataStore; for 123 the path becomes
    // members/123/token.
    String acctNum =
            DataStore.getInstance().getData("UserData").getString("accountNumber");
    setPath(buildMemberUri(String.format(Locale.US, path, acctNum)).toString());

    JsonData data = new JsonData();
    data.putString("memberRefreshToken", refreshToken);
    setBody(data);
  }

  @Override
  public String getBaseUrl() {
    // Always the apiAuthType marker, whatever was set.
    return "apiAuthType";
  }

}
