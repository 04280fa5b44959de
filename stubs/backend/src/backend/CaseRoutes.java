package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend stand-in: the support community that the case SDK stand-in talks to
 * (stubs/sdk/src/com/salesforce/android/cases, RemoteRepository). Its paths hang off
 * {communityUrl}/services/data/v37.0/; the member's access token comes as "Authorization: Bearer".
 * A member sees and changes only the cases of their own account (ContactId); creating a case also
 * works without a member (a guest case). Comments are Chatter feed elements of the case.
 */
final class CaseRoutes {
    static final String COMMUNITY_ID = "0DBA00000001";
    static final String COMMUNITY_PATH = "support";
    static final String AGENT_ID = "005A0000AGENT";
    static final String CREATE_CASE_ACTION = "NewCase";
    /**
     * Only SELECT ... FROM Case is accepted, with an optional WHERE and only the one ORDER BY
     * clause, unlike SOQL on Salesforce, which also takes other objects, LIMIT, OR, IN and other
     * operators; anything else gets MALFORMED_QUERY.
     */
    private static final Pattern QUERY = Pattern.compile(
            "SELECT .+ FROM Case(?: WHERE (.+?))?(?: ORDER BY LastModifiedDate DESC)?", Pattern.DOTALL);
    /**
     * Each condition must be a single Field = 'value' or Field != 'value', and conditions may be
     * joined only by " AND ". Matching in meets is an exact, case-sensitive string compare, unlike
     * SOQL, whose text comparisons ignore case. For example, Status != 'closed' would keep a case
     * whose Status is "Closed".
     */
    private static final Pattern CONDITION = Pattern.compile("(\\w+) (=|!=) '([^']*)'");

    private final BackendServer s;
    final Map<String, JsonObject> cases = new LinkedHashMap<>();
    /** case id -> its feed elements, oldest first */
    final Map<String, List<JsonObject>> feeds = new LinkedHashMap<>();
    private final Map<String, String[]> listViews = new LinkedHashMap<>();
    private int nextNumber = 1001;
    private int nextId = 1;
    private long clock = utc("2024-05-01T09:00:00.000+0000");
    private boolean seeding;

    CaseRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        seeding = true;
        listViews.put("00BA00000001", new String[] {"My open cases", "MyOpenCases", "Status != 'Closed'"});
        listViews.put("00BA00000002", new String[] {"All my cases", "AllMyCases", ""});
        JsonObject points = seedCase("100200300", "Points missing from my last visit",
                "I shopped on May 2 but no points were added to my account.", "Working");
        post(points, "100200300", "Alex Rivera", "My receipt number is 4471.");
        comment(feeds.get(points.get("Id").getAsString()).get(0), AGENT_ID, "Support agent",
                "Thanks, we found the visit.");
        post(points, AGENT_ID, "Support agent", "We added the 120 missing points to your account.");
        JsonObject address = seedCase("100200300", "Update my mailing address", "I moved to a new address.", "Closed");
        post(address, AGENT_ID, "Support agent", "Your address has been updated.");
        seedCase("900000001", "Card not working", "Another member's case.", "New");
        seeding = false;

        s.route("GET", "connect/communities", this::communities);
        s.route("GET", "connect/communities/{}/chatter/feeds/record/{}/feed-elements", this::feed);
        s.route("POST", "connect/communities/{}/chatter/feeds/record/{}/feed-elements", this::postFeedElement);
        s.route("GET", "sobjects/Case/listviews", this::listViews);
        s.route("GET", "sobjects/Case/listviews/{}/describe", this::describeListView);
        s.route("GET", "sobjects/Case/quickActions/{}/describe", this::describeAction);
        s.route("GET", "sobjects/Case/quickActions/{}/defaultValues", this::defaultValues);
        s.route("POST", "sobjects/Case/quickActions/{}", this::createCase);
        s.route("GET", "sobjects/Case/{}", this::caseDetail);
        s.route("GET", "data/{}/query", this::query);
    }

    // ---- data ----

    private static long utc(String date) {
        try {
            return format().parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** sObject dates carry an offset; Chatter dates end in Z. */
    private static String sobjectDate(long time) {
        return format().format(new Date(time));
    }

    private static String chatterDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** Seeded data is dated an hour apart in the past, new data at the real time. */
    private long tick() {
        if (seeding) {
            clock += 3600_000L;
            return clock;
        }
        return System.currentTimeMillis();
    }

    private JsonObject newCase(String contact, String subject, String description, String status, String priority) {
        long now = tick();
        JsonObject c = new JsonObject();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("type", "Case");
        c.add("attributes", attributes);
        // Ids here are 12 characters, for example 500A00000001 for the first case, unlike
        // Salesforce record ids, which are 15 or 18 characters long. The same nextId counter also
        // numbers feed posts and comments, so a case's id suffix skips the numbers those have
        // taken.
        String id = String.format(Locale.US, "500A%08d", nextId++);
        c.addProperty("Id", id);
        c.addProperty("CaseNumber", String.format(Locale.US, "%08d", nextNumber++));
        c.addProperty("Subject", subject);
        c.addProperty("Description", description);
        c.addProperty("Status", status);
        c.addProperty("Priority", priority);
        c.addProperty("Origin", "Mobile");
        c.addProperty("CreatedDate", sobjectDate(now));
        c.addProperty("LastModifiedDate", sobjectDate(now));
        c.addProperty("Loyalty_Account__c", contact == null ? "" : contact);
        c.add("ContactId", contact == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(contact));
        cases.put(id, c);
        feeds.put(id, new ArrayList<>());
        return c;
    }

    private JsonObject seedCase(String contact, String subject, String description, String status) {
        return newCase(contact, subject, description, status, "Medium");
    }

    private static JsonObject actor(String id, String name) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("displayName", name);
        return a;
    }

    private static JsonObject body(String text) {
        JsonObject b = new JsonObject();
        b.addProperty("text", text);
        return b;
    }

    /** A feed post on the case; the case counts as changed. */
    private JsonObject post(JsonObject c, String authorId, String authorName, String text) {
        long now = tick();
        JsonObject e = new JsonObject();
        e.addProperty("id", String.format(Locale.US, "0D5A%08d", nextId++));
        e.addProperty("feedElementType", "FeedItem");
        e.addProperty("createdDate", chatterDate(now));
        e.addProperty("modifiedDate", sobjectDate(now));
        e.add("actor", actor(authorId, authorName));
        e.add("body", body(text));
        JsonObject page = new JsonObject();
        page.add("items", new JsonArray());
        JsonObject comments = new JsonObject();
        comments.add("page", page);
        JsonObject capabilities = new JsonObject();
        capabilities.add("comments", comments);
        e.add("capabilities", capabilities);
        feeds.get(c.get("Id").getAsString()).add(e);
        c.addProperty("LastModifiedDate", sobjectDate(now));
        return e;
    }

    private void comment(JsonObject element, String authorId, String authorName, String text) {
        long now = tick();
        JsonObject comment = new JsonObject();
        comment.addProperty("id", String.format(Locale.US, "0D7A%08d", nextId++));
        comment.addProperty("createdDate", chatterDate(now));
        comment.add("user", actor(authorId, authorName));
        comment.add("body", body(text));
        element.getAsJsonObject("capabilities").getAsJsonObject("comments").getAsJsonObject("page")
                .getAsJsonArray("items").add(comment);
        element.addProperty("modifiedDate", sobjectDate(now));
    }

    // ---- access ----

    private static final String GUEST = "";

    /** The member of the Bearer token; GUEST without a token, null for a token that is not live. */
    private String member(BackendServer.Call call) {
        String auth = call.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return GUEST;
        }
        BackendServer.MemberToken t = s.memberTokens.get(auth.substring(7));
        return t != null && t.expiresAt > System.currentTimeMillis() ? t.accountNumber : null;
    }

    /** The member's own case, or null. */
    private JsonObject ownCase(String member, String caseId) {
        JsonObject c = cases.get(caseId);
        return c != null && !GUEST.equals(member) && member.equals(contactOf(c)) ? c : null;
    }

    private static String contactOf(JsonObject c) {
        return c.get("ContactId").isJsonNull() ? null : c.get("ContactId").getAsString();
    }

    private static JsonObject notFound(String what) {
        return BackendServer.error("NOT_FOUND", "The requested resource does not exist: " + what);
    }

    private static JsonObject signInRequired() {
        return BackendServer.error("INVALID_SESSION_ID", "Session expired or invalid");
    }

    // ---- routes ----

    /** The communities, each with the URL it is served at (this host, the program path, its own path). */
    private JsonObject communities(BackendServer.Call call, String[] vars) {
        StringBuilder site = new StringBuilder("http://").append(call.header("Host"));
        for (String part : call.parts) {
            if (part.equals("services")) {
                break;
            }
            if (!part.equals(COMMUNITY_PATH)) {
                site.append('/').append(part);
            }
        }
        site.append('/').append(COMMUNITY_PATH);
        JsonObject community = new JsonObject();
        community.addProperty("id", COMMUNITY_ID);
        community.addProperty("name", "Coremark Support");
        community.addProperty("urlPathPrefix", COMMUNITY_PATH);
        community.addProperty("siteUrl", site.toString());
        JsonArray list = new JsonArray();
        list.add(community);
        JsonObject answer = BackendServer.success();
        answer.add("communities", list);
        answer.addProperty("total", list.size());
        return answer;
    }

    private JsonObject listViews(BackendServer.Call call, String[] vars) {
        String member = member(call);
        if (member == null || GUEST.equals(member)) {
            return signInRequired();
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String[]> v : listViews.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", v.getKey());
            o.addProperty("label", v.getValue()[0]);
            o.addProperty("developerName", v.getValue()[1]);
            list.add(o);
        }
        JsonObject answer = BackendServer.success();
        answer.add("listviews", list);
        return answer;
    }

    private JsonObject describeListView(BackendServer.Call call, String[] vars) {
        String member = member(call);
        if (member == null || GUEST.equals(member)) {
            return signInRequired();
        }
        String[] v = listViews.get(vars[0]);
        if (v == null) {
            return notFound("list view " + vars[0]);
        }
        JsonObject answer = BackendServer.success();
        answer.addProperty("id", vars[0]);
        answer.addProperty("filterCondition", v[2]);
        return answer;
    }

    /**
     * The case list: SELECT ... FROM Case [WHERE Field = 'x' AND Field != 'y'...] ORDER BY
     * LastModifiedDate DESC over the member's own cases, each with its newest feed post.
     */
    private JsonObject query(BackendServer.Call call, String[] vars) {
        String member = member(call);
        if (member == null || GUEST.equals(member)) {
            return signInRequired();
        }
        String soql = call.query.getOrDefault("q", "").trim();
        Matcher m = QUERY.matcher(soql);
        if (!m.matches()) {
            return BackendServer.error("MALFORMED_QUERY", "Only case queries are supported: " + soql);
        }
        List<String[]> conditions = new ArrayList<>();
        if (m.group(1) != null) {
            for (String condition : m.group(1).split(" AND ")) {
                Matcher c = CONDITION.matcher(condition.trim());
                if (!c.matches()) {
                    return BackendServer.error("MALFORMED_QUERY", "Unsupported condition: " + condition);
                }
                conditions.add(new String[] {c.group(1), c.group(2), c.group(3)});
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : cases.values()) {
            if (member.equals(contactOf(c)) && meets(c, conditions)) {
                rows.add(c);
            }
        }
        rows.sort((a, b) -> Long.compare(utc(b.get("LastModifiedDate").getAsString()),
                utc(a.get("LastModifiedDate").getAsString())));
        JsonArray records = new JsonArray();
        for (JsonObject c : rows) {
            JsonObject r = new JsonObject();
            // Whatever the SELECT list names, each row carries just these six fields plus Feeds,
            // unlike SOQL, which returns the selected fields. Feeds is always added and holds only
            // the newest post, or is null when the case has none.
            for (String field : new String[] {"attributes", "Id", "CaseNumber", "Subject", "Status", "LastModifiedDate"}) {
                r.add(field, c.get(field).deepCopy());
            }
            List<JsonObject> feed = feeds.get(c.get("Id").getAsString());
            if (feed.isEmpty()) {
                r.add("Feeds", JsonNull.INSTANCE);
            } else {
                JsonObject latest = feed.get(feed.size() - 1);
                JsonObject f = new JsonObject();
                f.addProperty("Id", latest.get("id").getAsString());
                f.addProperty("LastModifiedDate", latest.get("modifiedDate").getAsString());
                f.addProperty("CreatedById", latest.getAsJsonObject("actor").get("id").getAsString());
                JsonArray one = new JsonArray();
                one.add(f);
                JsonObject feeds = new JsonObject();
                feeds.addProperty("totalSize", 1);
                feeds.add("records", one);
                r.add("Feeds", feeds);
            }
            records.add(r);
        }
        JsonObject answer = BackendServer.success();
        answer.addProperty("totalSize", records.size());
        // All matching rows come back in one answer with done set to true and no nextRecordsUrl,
        // unlike Salesforce, which splits large query results into batches and gives a
        // nextRecordsUrl for the rest.
        answer.addProperty("done", true);
        answer.add("records", records);
        return answer;
    }

    private static boolean meets(JsonObject c, List<String[]> conditions) {
        for (String[] condition : conditions) {
            JsonElement value = c.get(condition[0]);
            String actual = value == null || value.isJsonNull() ? "" : value.getAsString();
            if (actual.equals(condition[2]) != condition[1].equals("=")) {
                return false;
            }
        }
        return true;
    }

    private JsonObject caseDetail(BackendServer.Call call, String[] vars) {
        String member = member(call);
        if (member == null || GUEST.equals(member)) {
            return signInRequired();
        }
        JsonObject c = ownCase(member, vars[0]);
        if (c == null) {
            return notFound("Case " + vars[0]);
        }
        JsonObject answer = BackendServer.success();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            answer.add(e.getKey(), e.getValue().deepCopy());
        }
        return answer;
    }

    /** The case's feed, newest post first, each post with its comments oldest first. */
    private JsonObject feed(BackendServer.Call call, String[] vars) {
        String member = member(call);
        if (member == null || GUEST.equals(member)) {
            return signInRequired();
        }
        if (!COMMUNITY_ID.equals(vars[0])) {
            return notFound("community " + vars[0]);
        }
        JsonObject c = ownCase(member, vars[1]);
        if (c == null) {
            return notFound("record " + vars[1]);
        }
        JsonArray elements = new JsonArray();
        List<JsonObject> feed = feeds.get(vars[1]);
        // The whole feed comes back in one answer with no page token, unlike the Chatter
        // feed-elements resource, which pages its results.
        for (int i = feed.size() - 1; i >= 0; i--) {
            elements.add(feed.get(i).deepCopy());
        }
        JsonObject answer = BackendServer.success();
        answer.add("elements", elements);
        return answer;
    }

    /** A text post by the member on their case: {"feedElementType":"FeedItem","subjectId",body.messageSegments}. */
    private JsonObject postFeedElement(BackendServer.Call call, String[] vars) {
        String member = member(call);
        if (member == null || GUEST.equals(member)) {
            return signInRequired();
        }
        if (!COMMUNITY_ID.equals(vars[0])) {
            return notFound("community " + vars[0]);
        }
        JsonObject c = ownCase(member, vars[1]);
        if (c == null) {
            return notFound("record " + vars[1]);
        }
        JsonObject in = call.json();
        if (!in.has("feedElementType") || !"FeedItem".equals(in.get("feedElementType").getAsString())
                || !in.has("subjectId") || !vars[1].equals(in.get("subjectId").getAsString())) {
            return BackendServer.error("INVALID_INPUT", "A FeedItem whose subjectId is the record is required");
        }
        StringBuilder text = new StringBuilder();
        if (in.has("body") && in.getAsJsonObject("body").has("messageSegments")) {
            for (JsonElement segment : in.getAsJsonObject("body").getAsJsonArray("messageSegments")) {
                JsonObject o = segment.getAsJsonObject();
                if (o.has("text") && "Text".equals(o.get("type").getAsString())) {
                    text.append(o.get("text").getAsString());
                }
            }
        }
        if (text.toString().trim().isEmpty()) {
            return BackendServer.error("INVALID_INPUT", "The post has no text");
        }
        BackendServer.Member m = s.members.get(member);
        String name = m == null ? member
                : m.profile.get("firstName").getAsString() + " " + m.profile.get("lastName").getAsString();
        JsonObject answer = BackendServer.success();
        for (Map.Entry<String, JsonElement> e : post(c, member, name, text.toString()).entrySet()) {
            answer.add(e.getKey(), e.getValue().deepCopy());
        }
        return answer;
    }

    /** The create-case form: Subject and Description required, Priority a picklist. */
    private JsonObject describeAction(BackendServer.Call call, String[] vars) {
        if (member(call) == null) {
            return signInRequired();
        }
        if (!CREATE_CASE_ACTION.equals(vars[0])) {
            return notFound("quick action " + vars[0]);
        }
        JsonArray fields = new JsonArray();
        fields.add(field("Subject", "Subject", "string", true));
        fields.add(field("Description", "Description", "textarea", true));
        JsonObject priority = field("Priority", "Priority", "picklist", false);
        JsonArray values = new JsonArray();
        for (String v : PRIORITIES) {
            JsonObject o = new JsonObject();
            o.addProperty("label", v);
            o.addProperty("value", v);
            values.add(o);
        }
        priority.add("picklistValues", values);
        fields.add(priority);
        JsonObject answer = BackendServer.success();
        answer.addProperty("name", CREATE_CASE_ACTION);
        answer.addProperty("label", "New case");
        answer.add("fields", fields);
        return answer;
    }

    private static final String[] PRIORITIES = {"Low", "Medium", "High"};

    private static JsonObject field(String name, String label, String type, boolean required) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("label", label);
        f.addProperty("type", type);
        f.addProperty("required", required);
        return f;
    }

    private JsonObject defaultValues(BackendServer.Call call, String[] vars) {
        if (member(call) == null) {
            return signInRequired();
        }
        if (!CREATE_CASE_ACTION.equals(vars[0])) {
            return notFound("quick action " + vars[0]);
        }
        JsonObject answer = BackendServer.success();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("type", "Case");
        answer.add("attributes", attributes);
        answer.addProperty("Priority", "Medium");
        return answer;
    }

    /** {"record": {Subject, Description, Priority}}: a new case of the member (or a guest case). */
    private JsonObject createCase(BackendServer.Call call, String[] vars) {
        String member = member(call);
        if (member == null) {
            return signInRequired();
        }
        if (!CREATE_CASE_ACTION.equals(vars[0])) {
            return notFound("quick action " + vars[0]);
        }
        JsonObject record = call.json().has("record") ? call.json().getAsJsonObject("record") : new JsonObject();
        for (String key : record.keySet()) {
            if (!key.equals("Subject") && !key.equals("Description") && !key.equals("Priority")) {
                return BackendServer.error("INVALID_FIELD", "No such field on the action: " + key);
            }
        }
        String subject = text(record, "Subject");
        String description = text(record, "Description");
        if (subject.isEmpty() || description.isEmpty()) {
            return BackendServer.error("REQUIRED_FIELD_MISSING", "Required fields are missing: [Subject, Description]");
        }
        String priority = record.has("Priority") ? text(record, "Priority") : "Medium";
        if (!java.util.Arrays.asList(PRIORITIES).contains(priority)) {
            return BackendServer.error("INVALID_OR_NULL_FOR_RESTRICTED_PICKLIST", "Priority: bad value: " + priority);
        }
        JsonObject c = newCase(GUEST.equals(member) ? null : member, subject, description, "New", priority);
        JsonObject answer = BackendServer.success();
        answer.addProperty("id", c.get("Id").getAsString());
        answer.addProperty("success", true);
        return answer;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }
}
