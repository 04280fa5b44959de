/*
 * Holds one HTTP request as plain data for other code to read back and send: a fixed method, a
 * path, headers, form parameters, query parameters, a JSON or raw body, a timeout and a cancel
 * flag. The static builders append an already-encoded path to one of the base URLs of the
 * configuration selected in ConfigManager. They read that configuration anew on every call.
 * Subclasses fill a request in their constructors and may override getBaseUrl, which also carries
 * the auth-type marker from setAuthType.
 */
package api;

import android.net.Uri;

import app.core.JsonData;
import appconfig.AppConfig;
import auth2.ConfigManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest implements Serializable {
  private static final String TAG = ApiRequest.class.getSimpleName();

  public enum HttpMethod {
    GET,
    POST,
    PUT
  }

  /**
   * Headers, form parameters and query parameters stay null until the first matching add call, so
   * their getters return null for a request that never added one.
   */
  private Map<String, String> headers;
  private Map<String, String> parameters;
  private Map<String, String> queryParams;
  private String baseUrl;
  private JsonData body;
  private String userId;

  private long startTime = 0, endTime = 0;
  private int timeout = 60000; // Default to 60s
  /**
   * cancel only sets this flag; any effect depends on code that reads isCancelled.
   */
  private boolean cancelled = false;

  /** Raw string form of the request body. */
  private String rawBody = "";

  private String path;

  private final HttpMethod method;

  public ApiRequest(HttpMethod method) {
    this.method = method;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void cancel() {
    cancelled = true;
  }

  /* Helpers building request URIs from the selected configuration */

  public static Uri buildAuthV2Uri(String path) {
    // The result is authUrl/v2/<path>. appendEncodedPath does not escape, so the path must already
    // be encoded, and slashes in it stay segment separators.
    Uri baseUrl = ConfigManager.getInstance().getSelectedConfig().getAuthUrl();
    Uri.Builder b = baseUrl.buildUpon();
    b.appendEncodedPath("v2").appendEncodedPath(path);

    return b.build();
  }

  public static Uri buildServiceUri(String path) {
    // No "v2" segment here, unlike the auth and gateway builders.
    Uri baseUrl = ConfigManager.getInstance().getSelectedConfig().getContentUrl();
    Uri.Builder b = baseUrl.buildUpon();
    b.appendEncodedPath(path);

    return b.build();
  }

  public static Uri buildGatewayUri(String path) {
    Uri baseUrl = ConfigManager.getInstance().getSelectedConfig().getProgramUrl();
    Uri.Builder b = baseUrl.buildUpon();
    b.appendEncodedPath("v2").appendEncodedPath(path);

    return b.build();
  }

  public static Uri buildMemberUri(String path) {
    // Example: path "members/42/token" gives programUrl/v2/<programUdk>/members/42/token.
    AppConfig config = ConfigManager.getInstance().getSelectedConfig();
    Uri baseUrl = config.getProgramUrl();
    Uri.Builder b = baseUrl.buildUpon();
    b.appendEncodedPath("v2")
        .appendEncodedPath(config.getProgramUdk())
        .appendEncodedPath(path);

    return b.build();
  }

  public static Uri buildTenantUri(String path) {
    AppConfig config = ConfigManager.getInstance().getSelectedConfig();
    // Same layout as buildMemberUri, but rooted at the payment URL instead of the program URL.
    Uri baseUrl = config.getPaymentUrl();
    Uri.Builder b = baseUrl.buildUpon();
    b.appendEncodedPath("v2")
        .appendEncodedPath(config.getProgramUdk())
        .appendEncodedPath(path);

    return b.build();
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public String getUserId() {
    return userId;
  }

  public JsonData getBody() {
    return body;
  }

  public Map<String, String> getQueryParams() {
    return queryParams;
  }

  public int getTimeout() {
    return timeout;
  }

  public String getRawBody() {
    return rawBody;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void addParameter(String key, String value) {
    if (parameters == null) {
      parameters = new HashMap<>();
    }
    // A repeated key replaces the earlier value; all three add methods follow this rule.
    parameters.put(key, value);
  }

  public void addHeader(String key, String value) {
    if (headers == null) {
      headers = new HashMap<>();
    }
    headers.put(key, value);
  }

  public void addQueryParam(String key, String value) {
    if (queryParams == null) {
      queryParams = new HashMap<>();
    }
    queryParams.put(key, value);
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /** The auth-type marker (apiAuthType, memberAuthType, ...) is kept in baseUrl. */
  public void setAuthType(String authType) {
    // Overwrites any URL set by setBaseUrl, since both use the same field.
    this.baseUrl = authType;
  }

  /** Sends a JSON body, an empty object when none is set. */
  public void enableJsonBody() {
    // Keeps a body already set via setBody; only a missing one becomes an empty JsonData.
    if (body == null) {
      body = new JsonData();
    }
  }

  public void setBody(JsonData body) {
    this.body = body;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setRawBody(String body) {
    this.rawBody = body;
  }
}
