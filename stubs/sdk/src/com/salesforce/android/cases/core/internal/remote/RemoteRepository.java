// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.salesforce.android.cases.core.internal.http.response.CaseDetailResponse;
import com.salesforce.android.cases.core.internal.http.response.DefaultValuesResponse;
import com.salesforce.android.cases.core.internal.http.util.CaseDetailResponseAdapter;
import com.salesforce.android.cases.core.internal.http.util.DefaultValuesResponseAdapter;
import com.salesforce.android.cases.core.internal.http.util.HttpConstants;
import com.salesforce.android.cases.core.model.CaseDetailRecord;
import com.salesforce.android.cases.core.model.CaseFeed;
import com.salesforce.android.cases.core.model.CaseFeedElement;
import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.model.CaseListRecord;
import com.salesforce.android.cases.core.model.Community;
import com.salesforce.android.cases.core.model.DefaultValues;
import com.salesforce.android.cases.core.model.ListView;
import com.salesforce.android.cases.core.model.ListViewDescribe;
import com.salesforce.android.cases.core.requests.CaseDetailRequest;
import com.salesforce.android.cases.core.requests.CaseFeedRequest;
import com.salesforce.android.cases.core.requests.CaseListRequest;
import com.salesforce.android.cases.core.requests.CreateCaseQuickActionRequest;
import com.salesforce.android.cases.core.requests.CreateCaseRecordRequest;
import com.salesforce.android.cases.core.requests.DefaultValuesRequest;
import com.salesforce.android.cases.core.requests.ListViewDescribeRequest;
import com.salesforce.android.cases.core.requests.ListViewRequest;
import com.salesforce.android.cases.core.internal.util.StringUtils;
import com.salesforce.android.service.common.fetchsave.exceptions.OfflineException;
import com.salesforce.android.service.common.fetchsave.internal.http.HttpService;
import com.salesforce.android.service.common.http.AuthenticatedUser;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The case SDK's REST client. Every path hangs off {communityUrl}/services/data/v37.0/; the
 * authenticated user's token goes in the Authorization header. Answers are delivered on the main
 * thread.
 */
public class RemoteRepository implements HttpService {

    private static final String SOBJECT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** The case list query; the list view's filter condition goes after WHERE. */
    static final String CASE_LIST_QUERY = "SELECT Id, CaseNumber, Subject, Status, LastModifiedDate, "
            + "(SELECT Id, LastModifiedDate, CreatedById FROM Feeds ORDER BY LastModifiedDate DESC LIMIT 1) "
            + "FROM Case";
    static final String CASE_LIST_ORDER = " ORDER BY LastModifiedDate DESC";

    private final Context context;
    private final HttpUrl apiUrl;
    private final AuthenticatedUser authenticatedUser;
    private final OkHttpClient httpClient;
    private final Gson gson = new GsonBuilder()
            .setDateFormat(SOBJECT_DATE_FORMAT)
            .registerTypeAdapter(CaseDetailResponse.class, CaseDetailResponseAdapter.create())
            .registerTypeAdapter(DefaultValuesResponse.class, DefaultValuesResponseAdapter.create())
            .create();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RemoteRepository(Context context, String communityUrl, AuthenticatedUser authenticatedUser,
                            OkHttpClient httpClient) {
        this.context = context.getApplicationContext();
        this.apiUrl = HttpUrl.get(communityUrl).newBuilder()
                .addPathSegments(HttpConstants.API_PREFIX)
                .addPathSegment(HttpConstants.API_VERSION)
                .build();
        this.authenticatedUser = authenticatedUser;
        this.httpClient = httpClient;
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** GET connect/communities: {"communities": [Community...]} */
    public Async<List<Community>> getCommunities() {
        HttpUrl url = api().addPathSegment(HttpConstants.CONNECT).addPathSegment(HttpConstants.COMMUNITIES).build();
        return send(get(url), new Parser<List<Community>>() {
            @Override
            public List<Community> parse(String body) {
                return gson.fromJson(member(body, HttpConstants.COMMUNITIES), new TypeToken<List<Community>>() { }.getType());
            }
        });
    }

    /** GET sobjects/Case/listviews: {"listviews": [ListView...]}; the one named like the request. */
    public Async<ListView> getListView(final ListViewRequest request) {
        HttpUrl url = caseUrl().addPathSegment(HttpConstants.LISTVIEWS).build();
        return send(get(url), new Parser<ListView>() {
            @Override
            public ListView parse(String body) throws IOException {
                List<ListView> listViews = gson.fromJson(member(body, HttpConstants.LISTVIEWS),
                        new TypeToken<List<ListView>>() { }.getType());
                if (listViews != null) {
                    for (ListView listView : listViews) {
                        if (request.getListName().equals(listView.getDeveloperName())
                                || request.getListName().equals(listView.getLabel())) {
                            return listView;
                        }
                    }
                }
                throw new IOException("No case list view named " + request.getListName());
            }
        });
    }

    /** GET sobjects/Case/listviews/{id}/describe: ListViewDescribe */
    public Async<ListViewDescribe> getListViewDescribe(ListViewDescribeRequest request) {
        HttpUrl url = caseUrl().addPathSegment(HttpConstants.LISTVIEWS).addPathSegment(request.getListViewId())
                .addPathSegment(HttpConstants.DESCRIBE).build();
        return send(get(url), parserOf(ListViewDescribe.class));
    }

    /** GET query?q=SELECT ... FROM Case WHERE {filter} ORDER BY ...: {"records": [CaseListRecord...]} */
    public Async<List<CaseListRecord>> getCaseList(CaseListRequest request) {
        String soql = CASE_LIST_QUERY
                + (StringUtils.isNotEmpty(request.getFilterCondition()) ? " WHERE " + request.getFilterCondition() : "")
                + CASE_LIST_ORDER;
        HttpUrl url = api().addPathSegment(HttpConstants.QUERY).addQueryParameter("q", soql).build();
        return send(get(url), new Parser<List<CaseListRecord>>() {
            @Override
            public List<CaseListRecord> parse(String body) {
                return gson.fromJson(member(body, "records"), new TypeToken<List<CaseListRecord>>() { }.getType());
            }
        });
    }

    /** GET sobjects/Case/{caseId}: the case's fields */
    public Async<CaseDetailRecord> getCaseDetail(CaseDetailRequest request) {
        HttpUrl url = caseUrl().addPathSegment(request.getCaseId()).build();
        return send(get(url), new Parser<CaseDetailRecord>() {
            @Override
            public CaseDetailRecord parse(String body) {
                return gson.fromJson(body, CaseDetailResponse.class);
            }
        });
    }

    /** GET connect/communities/{cid}/chatter/feeds/record/{caseId}/feed-elements: {"elements": [...]} */
    public Async<CaseFeed> getCaseFeed(CaseFeedRequest request) {
        HttpUrl url = feedUrl(request.getCommunityId(), request.getCaseId());
        return send(chatter(new Request.Builder().url(url).get()), parserOf(CaseFeed.class));
    }

    /**
     * POST connect/communities/{cid}/chatter/feeds/record/{caseId}/feed-elements with a text post:
     * {"feedElementType": "FeedItem", "subjectId": caseId, "body": {"messageSegments": [{"type": "Text",
     * "text": ...}]}}; answers the new feed element.
     */
    public Async<CaseFeedElement> postComment(String communityId, String caseId, String text) {
        JsonObject segment = new JsonObject();
        segment.addProperty("type", "Text");
        segment.addProperty("text", text);
        JsonArray segments = new JsonArray();
        segments.add(segment);
        JsonObject body = new JsonObject();
        body.add("messageSegments", segments);
        JsonObject post = new JsonObject();
        post.addProperty("feedElementType", "FeedItem");
        post.addProperty("subjectId", caseId);
        post.add("body", body);
        HttpUrl url = feedUrl(communityId, caseId);
        return send(chatter(new Request.Builder().url(url)
                .post(RequestBody.create(gson.toJson(post), HttpConstants.JSON_TYPE))), parserOf(CaseFeedElement.class));
    }

    /** GET sobjects/Case/quickActions/{action}/describe: CaseLayoutData */
    public Async<CaseLayoutData> getCreateCaseLayoutData(CreateCaseQuickActionRequest request) {
        HttpUrl url = caseUrl().addPathSegment(HttpConstants.QUICK_ACTIONS).addPathSegment(request.getQuickActionName())
                .addPathSegment(HttpConstants.DESCRIBE).build();
        return send(get(url), parserOf(CaseLayoutData.class));
    }

    /** GET sobjects/Case/quickActions/{action}/defaultValues: field name to default value */
    public Async<DefaultValues> getDefaultValues(DefaultValuesRequest request) {
        HttpUrl url = caseUrl().addPathSegment(HttpConstants.QUICK_ACTIONS).addPathSegment(request.getQuickActionName())
                .addPathSegment(HttpConstants.DEFAULT_VALUES).build();
        return send(get(url), new Parser<DefaultValues>() {
            @Override
            public DefaultValues parse(String body) {
                return gson.fromJson(body, DefaultValuesResponse.class);
            }
        });
    }

    /**
     * POST sobjects/Case/quickActions/{resource} with {"record": {field: value...}}; answers
     * {"id": newCaseId, "success": true}.
     */
    public Async<String> createCase(CreateCaseRecordRequest request) {
        JsonObject record = new JsonObject();
        for (Map.Entry<String, String> field : request.getCaseRecord().getFields().entrySet()) {
            record.addProperty(field.getKey(), field.getValue());
        }
        JsonObject body = new JsonObject();
        body.add("record", record);
        HttpUrl url = caseUrl().addPathSegment(HttpConstants.QUICK_ACTIONS).addPathSegment(request.getResource()).build();
        return send(authorized(new Request.Builder().url(url)
                .post(RequestBody.create(gson.toJson(body), HttpConstants.JSON_TYPE))), new Parser<String>() {
            @Override
            public String parse(String answer) throws IOException {
                JsonObject json = gson.fromJson(answer, JsonObject.class);
                if (json == null || !json.has("id") || json.get("id").isJsonNull()) {
                    throw new IOException("The case was not created");
                }
                return json.get("id").getAsString();
            }
        });
    }

    private HttpUrl.Builder api() {
        return apiUrl.newBuilder();
    }

    private HttpUrl.Builder caseUrl() {
        return api().addPathSegment(HttpConstants.SOBJECTS).addPathSegment(HttpConstants.CASE);
    }

    private HttpUrl feedUrl(String communityId, String caseId) {
        return api().addPathSegment(HttpConstants.CONNECT).addPathSegment(HttpConstants.COMMUNITIES)
                .addPathSegment(communityId).addPathSegment(HttpConstants.CHATTER).addPathSegment(HttpConstants.FEEDS)
                .addPathSegment(HttpConstants.RECORD).addPathSegment(caseId).addPathSegment(HttpConstants.FEED_ELEMENTS)
                .build();
    }

    private Request get(HttpUrl url) {
        return authorized(new Request.Builder().url(url).get());
    }

    /** Chatter answers plain text, not HTML entities. */
    private Request chatter(Request.Builder builder) {
        return authorized(builder.header(HttpConstants.CHATTER_ENTITY_ENCODING_HEADER, "false"));
    }

    private Request authorized(Request.Builder builder) {
        builder.header("Accept", "application/json");
        if (authenticatedUser != null && StringUtils.isNotEmpty(authenticatedUser.getAuthToken())) {
            builder.header("Authorization", "Bearer " + authenticatedUser.getAuthToken());
        }
        return builder.build();
    }

    private JsonObject object(String body) {
        JsonObject json = gson.fromJson(body, JsonObject.class);
        if (json == null) {
            throw new JsonParseException("Empty answer");
        }
        return json;
    }

    private com.google.gson.JsonElement member(String body, String name) {
        com.google.gson.JsonElement element = object(body).get(name);
        return element == null ? new JsonArray() : element;
    }

    private <T> Parser<T> parserOf(final Type type) {
        return new Parser<T>() {
            @Override
            public T parse(String body) {
                return gson.fromJson(body, type);
            }
        };
    }

    private interface Parser<T> {
        T parse(String body) throws IOException;
    }

    private <T> Async<T> send(final Request request, final Parser<T> parser) {
        final BasicAsync<T> async = new BasicAsync<>();
        if (!isNetworkAvailable()) {
            return async.setError(new OfflineException("Offline: " + request.url().encodedPath()));
        }
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(async, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    String text = body == null ? "" : body.string();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + request.method() + " "
                                + request.url().encodedPath());
                    }
                    JsonObject answer = object(text);
                    if (answer.has("errors") && answer.get("errors").isJsonArray()
                            && answer.getAsJsonArray("errors").size() > 0) {
                        throw new IOException("Refused " + request.method() + " " + request.url().encodedPath()
                                + ": " + answer.get("errors"));
                    }
                    deliver(async, parser.parse(text), null);
                } catch (IOException | RuntimeException e) {
                    deliver(async, null, e);
                } finally {
                    response.close();
                }
            }
        });
        return async;
    }

    private <T> void deliver(final BasicAsync<T> async, final T result, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    async.setError(error);
                } else {
                    async.setResult(result).complete();
                }
            }
        });
    }
}
