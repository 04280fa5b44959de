/*
 * Serves member-account routes over the server's shared members map, with per-account side tables
 * for questions, preferences, attributes, eligibility, sweepstakes and check-ins, which seed fills
 * for every member at construction and for each new sign-up. Handlers check either the API token
 * or, through member, that the member token's account matches the path account, and otherwise
 * return the invalid-token answer; sweepstake instead takes the account straight from the member
 * token. A new sign-up gets an account number one above the largest existing one, and never below
 * 100200300. Security codes are six digits with an expiry ten minutes ahead, and each is also
 * copied to a static outbox that sentCode reads. The constructor clears that outbox, so a new
 * instance drops codes from earlier ones. changePassword accepts only an unexpired code and
 * removes it once the password is changed.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in: the member's account. Sign-up, profile and its update, the member id status,
 * security codes (sent to the stand-in's outbox), password change, security questions, e-mail and
 * phone checks, eligibility, preferences, member attributes, API settings, sweepstake entries,
 * check-ins and location clicks, over the seeded members of {@link BackendServer}.
 */
public final class MemberRoutes {
    /** The security codes the stand-in "sent", by lower-case user id (a test reads them as a member would). */
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();
    static final long CODE_MILLIS = 10 * 60 * 1000;

    private final BackendServer s;
    private final Random random = new Random();
    /** lower-case userId -> {code, expiry} */
    private final Map<String, Object[]> codes = new ConcurrentHashMap<>();
    /** account -> security questions {id, question, answer} */
    private final Map<String, JsonArray> questions = new HashMap<>();
    /** account -> preferences {id, name, optin, verificationRequired} */
    private final Map<String, JsonArray> preferences = new HashMap<>();
    /** account -> member attributes */
    private final Map<String, JsonArray> attributes = new HashMap<>();
    /** accounts whose eligibility was verified */
    private final List<String> verified = new ArrayList<>();
    /** account -> sweepstake categories entered */
    private final Map<String, List<String>> sweepstakes = new HashMap<>();
    /** account -> site ids checked in at */
    private final Map<String, List<String>> checkIns = new HashMap<>();
    /** location id -> clicks */
    private final Map<String, Integer> clicks = new HashMap<>();

    MemberRoutes(BackendServer server) {
        this.s = server;
        OUTBOX.clear();
        for (BackendServer.Member m : s.members.values()) {
            seed(m.accountNumber);
        }
    }

    /** The last security code sent to this user id, or null. */
    public static String sentCode(String userId) {
        return OUTBOX.get(userId.toLowerCase(Locale.ROOT));
    }

    private void seed(String account) {
        JsonObject profile = s.members.get(account).profile;
        if (!profile.has("memberIdStatus")) {
            profile.addProperty("memberIdStatus", "ACT");
        }
        JsonArray q = new JsonArray();
        q.add(question("3", "What was the name of your first pet?", "Rex"));
        q.add(question("5", "In which city were you born?", "Lisbon"));
        questions.put(account, q);
        JsonArray p = new JsonArray();
        p.add(preference("1", "E-mail offers", true, false));
        p.add(preference("2", "Text message offers", false, true));
        preferences.put(account, p);
        JsonArray a = new JsonArray();
        JsonObject tier = new JsonObject();
        tier.addProperty("attributeId", "7");
        tier.addProperty("name", "tier");
        tier.addProperty("value", "Gold");
        a.add(tier);
        attributes.put(account, a);
    }

    private static JsonObject question(String id, String text, String answer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("question", text);
        o.addProperty("answer", answer);
        return o;
    }

    private static JsonObject preference(String id, String name, boolean optin, boolean verificationRequired) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("optin", optin);
        o.addProperty("verificationRequired", verificationRequired);
        return o;
    }

    void register() {
        s.route("POST", "members", this::signup);
        s.route("GET", "members/mail/{}", this::validateEmail);
        s.route("GET", "members/phone/{}", this::validatePhone);
        s.route("POST", "members/password/securitycode", this::securityCode);
        s.route("PUT", "members/password", this::changePassword);
        s.route("GET", "members/security/questions", this::securityQuestions);
        s.route("POST", "members/security/questions/validate", this::validateAnswers);
        s.route("POST", "members/attributes", this::updateAttributes);
        s.route("GET", "members/{}/attributes", this::attributes);
        s.route("GET", "members/{}/preferences", this::preferences);
        s.route("POST", "members/{}/preferences/{}", this::setPreference);
        s.route("PUT", "members/{}/verify", this::verify);
        s.route("POST", "members/{}/checkins", this::checkIn);
        s.route("GET", "members/{}", this::profile);
        s.route("PUT", "members/{}", this::updateProfile);
        s.route("GET", "settings", this::settings);
        s.route("POST", "sweepstakes/entries", this::sweepstake);
        s.route("POST", "locations/clicks", this::locationClick);
    }

    // ---- helpers ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private BackendServer.Member byUserId(String userId) {
        for (BackendServer.Member m : s.members.values()) {
            if (m.userId.equalsIgnoreCase(userId)) {
                return m;
            }
        }
        return null;
    }

    static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    /** At least 8 characters with a letter and a digit. */
    static boolean validPassword(String password) {
        return password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private boolean phoneInUse(String phone, String exceptAccount) {
        for (BackendServer.Member m : s.members.values()) {
            if (m.accountNumber.equals(exceptAccount) || !m.profile.has("phoneNumber")) {
                continue;
            }
            for (JsonElement p : m.profile.getAsJsonArray("phoneNumber")) {
                if (digits(str(p.getAsJsonObject(), "number")).equals(phone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The member the call's member token belongs to, when it is the account of the path. */
    private BackendServer.Member member(BackendServer.Call call, String account) {
        String owner = s.memberOf(call);
        return owner != null && owner.equals(account) ? s.members.get(account) : null;
    }

    private static JsonObject withProfile(BackendServer.Member m) {
        JsonObject answer = BackendServer.success();
        for (Map.Entry<String, JsonElement> e : m.profile.entrySet()) {
            answer.add(e.getKey(), e.getValue().deepCopy());
        }
        return answer;
    }

    /** yyyy-MM-dd or MM/dd/yyyy, or null. */
    static LocalDate parseDate(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd", "MM/dd/yyyy"}) {
            try {
                return LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern));
            } catch (RuntimeException e) {
                // next pattern
            }
        }
        return null;
    }

    // ---- sign-up and profile ----

    /** A new member from the sign-up form; the answer carries the profile and a member token, as login does. */
    private JsonObject signup(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        String userId = str(body, "userId");
        String password = str(body, "password");
        if (!validEmail(userId)) {
            return BackendServer.error("1201", "Enter a valid e-mail address.");
        }
        if (byUserId(userId) != null) {
            return BackendServer.error("1202", "An account with this e-mail address already exists.");
        }
        if (!validPassword(password)) {
            return BackendServer.error("1003", "The password needs at least 8 characters with a letter and a digit.");
        }
        if (str(body, "firstName").isEmpty() || str(body, "lastName").isEmpty()) {
            return BackendServer.error("1004", "First and last name are required.");
        }
        if (!"true".equals(str(body, "tcAction"))) {
            return BackendServer.error("1005", "The terms and conditions must be accepted.");
        }
        String phone = digits(str(body, "primaryPhone"));
        if (!phone.isEmpty() && phoneInUse(phone, null)) {
            return BackendServer.error("1206", "This phone number is already registered.");
        }
        long next = 100200300;
        for (String account : s.members.keySet()) {
            next = Math.max(next, Long.parseLong(account) + 1);
        }
        BackendServer.Member m = new BackendServer.Member(String.valueOf(next), userId, password,
                str(body, "firstName"), str(body, "lastName"), str(body, "zipCode"));
        JsonObject address = m.profile.getAsJsonArray("address").get(0).getAsJsonObject();
        for (String key : new String[] {"street1", "street2", "city", "stateCode"}) {
            if (!str(body, key).isEmpty()) {
                address.addProperty(key, str(body, key));
            }
        }
        if (!phone.isEmpty()) {
            JsonArray phones = new JsonArray();
            JsonObject p = new JsonObject();
            p.addProperty("number", phone);
            p.addProperty("type", str(body, "primaryPhoneType").isEmpty() ? "M" : str(body, "primaryPhoneType"));
            p.addProperty("category", "P");
            phones.add(p);
            m.profile.add("phoneNumber", phones);
        }
        if (!str(body, "birthDate").isEmpty()) {
            m.profile.addProperty("dateOfBirth", str(body, "birthDate"));
        }
        if (!str(body, "gender").isEmpty()) {
            m.profile.addProperty("gender", str(body, "gender"));
        }
        s.members.put(m.accountNumber, m);
        seed(m.accountNumber);
        JsonObject answer = withProfile(m);
        answer.add("token", s.issueMemberToken(m.accountNumber));
        return answer;
    }

    private JsonObject profile(BackendServer.Call call, String[] vars) {
        BackendServer.Member m = member(call, vars[0]);
        return m == null ? BackendServer.invalidToken() : withProfile(m);
    }

    /** Changes the fields the body carries, after checking them; the answer is the whole new profile. */
    private JsonObject updateProfile(BackendServer.Call call, String[] vars) {
        BackendServer.Member m = member(call, vars[0]);
        if (m == null) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        if (body.has("userId")) {
            String userId = str(body, "userId");
            BackendServer.Member other = byUserId(userId);
            if (!validEmail(userId)) {
                return BackendServer.error("1201", "Enter a valid e-mail address.");
            }
            if (other != null && other != m) {
                return BackendServer.error("1202", "An account with this e-mail address already exists.");
            }
        }
        if (body.has("memberIdStatus") && !str(body, "memberIdStatus").matches("ACT|INACT")) {
            return BackendServer.error("1210", "Unknown member id status.");
        }
        if (body.has("memberPin") && !str(body, "memberPin").matches("[0-9]{4}")) {
            return BackendServer.error("1211", "The PIN has 4 digits.");
        }
        for (String key : new String[] {"firstName", "lastName"}) {
            if (body.has(key) && str(body, key).isEmpty()) {
                return BackendServer.error("1004", "First and last name are required.");
            }
        }
        if (body.has("userId")) {
            m.userId = str(body, "userId");
            m.profile.addProperty("userId", m.userId);
            m.profile.addProperty("emailAddress", m.userId);
        }
        for (String key : new String[] {"memberPin", "memberIdStatus", "firstName", "lastName", "dateOfBirth",
                "gender", "householdSize", "householdIncome"}) {
            if (body.has(key)) {
                m.profile.addProperty(key, str(body, key));
            }
        }
        if (body.has("phoneNumber")) {
            m.profile.add("phoneNumber", body.get("phoneNumber").deepCopy());
        }
        if (body.has("address")) {
            // an address replaces the member's address of the same type (P primary, S shipping)
            JsonArray addresses = m.profile.getAsJsonArray("address");
            for (JsonElement e : body.getAsJsonArray("address")) {
                String type = str(e.getAsJsonObject(), "type");
                for (int i = addresses.size() - 1; i >= 0; i--) {
                    if (str(addresses.get(i).getAsJsonObject(), "type").equals(type)) {
                        addresses.remove(i);
                    }
                }
                addresses.add(e.deepCopy());
            }
        }
        return withProfile(m);
    }

    // ---- e-mail and phone checks ----

    /** "status" tells an address free for a new account. */
    private JsonObject validateEmail(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        if (!validEmail(vars[0])) {
            return BackendServer.error("1201", "Enter a valid e-mail address.");
        }
        if (byUserId(vars[0]) != null) {
            return BackendServer.error("1202", "An account with this e-mail address already exists.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "AVAILABLE");
        return answer;
    }

    private JsonObject validatePhone(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        String phone = digits(vars[0]);
        if (phone.length() != 10) {
            return BackendServer.error("1205", "Enter a 10-digit phone number.");
        }
        if (phoneInUse(phone, null)) {
            return BackendServer.error("1206", "This phone number is already registered.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "AVAILABLE");
        return answer;
    }

    // ---- password ----

    /** A 6-digit code, valid 10 minutes, "sent" by e-mail or (to the member's phone) by SMS. */
    private JsonObject securityCode(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        BackendServer.Member m = byUserId(str(body, "userId"));
        if (m == null) {
            return BackendServer.error("1101", "No account uses this user id.");
        }
        String channel = str(body, "channel");
        String sentTo;
        if ("sms".equals(channel)) {
            if (!m.profile.has("phoneNumber") || m.profile.getAsJsonArray("phoneNumber").size() == 0) {
                return BackendServer.error("1102", "No phone number is on file for this account.");
            }
            String number = str(m.profile.getAsJsonArray("phoneNumber").get(0).getAsJsonObject(), "number");
            sentTo = "******" + number.substring(Math.max(0, number.length() - 4));
        } else if ("email".equals(channel)) {
            sentTo = m.userId.charAt(0) + "***" + m.userId.substring(m.userId.indexOf('@'));
        } else {
            return BackendServer.error("400", "Unknown channel");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        String key = m.userId.toLowerCase(Locale.ROOT);
        codes.put(key, new Object[] {code, System.currentTimeMillis() + CODE_MILLIS});
        OUTBOX.put(key, code);
        JsonObject answer = BackendServer.success();
        answer.addProperty("channel", channel);
        answer.addProperty("sentTo", sentTo);
        return answer;
    }

    /** The new password, with the live security code sent to the user id; the code is used up. */
    private JsonObject changePassword(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        BackendServer.Member m = byUserId(str(body, "userId"));
        if (m == null) {
            return BackendServer.error("1101", "No account uses this user id.");
        }
        String key = m.userId.toLowerCase(Locale.ROOT);
        Object[] code = codes.get(key);
        if (code == null || !code[0].equals(str(body, "securityCode")) || (Long) code[1] < System.currentTimeMillis()) {
            return BackendServer.error("1103", "The security code is not valid.");
        }
        if (!validPassword(str(body, "password"))) {
            return BackendServer.error("1003", "The password needs at least 8 characters with a letter and a digit.");
        }
        codes.remove(key);
        m.password = str(body, "password");
        return BackendServer.success();
    }

    private JsonObject securityQuestions(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        BackendServer.Member m = byUserId(call.query.getOrDefault("userId", ""));
        if (m == null) {
            return BackendServer.error("1101", "No account uses this user id.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : questions.get(m.accountNumber)) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.remove("answer");
            list.add(q);
        }
        JsonObject answer = BackendServer.success();
        answer.add("questions", list);
        return answer;
    }

    /** Every answered question must be the member's and its answer right (case and outer blanks aside). */
    private JsonObject validateAnswers(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        BackendServer.Member m = byUserId(str(body, "userId"));
        if (m == null) {
            return BackendServer.error("1101", "No account uses this user id.");
        }
        JsonArray given = body.has("questionsAndAnswers") ? body.getAsJsonArray("questionsAndAnswers") : new JsonArray();
        if (given.size() == 0) {
            return BackendServer.error("1104", "Answer the security question.");
        }
        for (JsonElement e : given) {
            JsonObject qa = e.getAsJsonObject();
            boolean right = false;
            for (JsonElement q : questions.get(m.accountNumber)) {
                JsonObject known = q.getAsJsonObject();
                if (str(known, "id").equals(str(qa, "questionId"))
                        && str(known, "answer").equalsIgnoreCase(str(qa, "answer"))) {
                    right = true;
                }
            }
            if (!right) {
                return BackendServer.error("1105", "The answer to the security question is not correct.");
            }
        }
        JsonObject answer = BackendServer.success();
        answer.addProperty("validated", true);
        return answer;
    }

    // ---- eligibility and preferences ----

    /** Name as on the account, a date of birth (matching the one on file, if any) and at least 18 years. */
    private JsonObject verify(BackendServer.Call call, String[] vars) {
        BackendServer.Member m = member(call, vars[0]);
        if (m == null) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        LocalDate born = parseDate(str(body, "dateOfBirth"));
        boolean sameName = str(body, "firstName").equalsIgnoreCase(str(m.profile, "firstName"))
                && str(body, "lastName").equalsIgnoreCase(str(m.profile, "lastName"));
        LocalDate onFile = parseDate(str(m.profile, "dateOfBirth"));
        if (!sameName || born == null || (onFile != null && !onFile.equals(born))) {
            return BackendServer.error("2101", "We could not verify your identity.");
        }
        if (Period.between(born, LocalDate.now()).getYears() < 18) {
            return BackendServer.error("2102", "You must be 18 or older.");
        }
        if (!verified.contains(m.accountNumber)) {
            verified.add(m.accountNumber);
        }
        if (onFile == null) {
            m.profile.addProperty("dateOfBirth", str(body, "dateOfBirth"));
        }
        JsonObject answer = BackendServer.success();
        answer.addProperty("eligible", true);
        return answer;
    }

    /** The member's preferences; "verification" flags what must be verified before opting in. */
    private JsonObject preferences(BackendServer.Call call, String[] vars) {
        BackendServer.Member m = member(call, vars[0]);
        if (m == null) {
            return BackendServer.invalidToken();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : preferences.get(m.accountNumber)) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            boolean required = p.remove("verificationRequired").getAsBoolean();
            if (required) {
                JsonObject verification = new JsonObject();
                verification.addProperty("eligibilityRequired", !verified.contains(m.accountNumber));
                p.add("verification", verification);
            }
            list.add(p);
        }
        JsonObject answer = BackendServer.success();
        answer.add("preferences", list);
        return answer;
    }

    private JsonObject setPreference(BackendServer.Call call, String[] vars) {
        BackendServer.Member m = member(call, vars[0]);
        if (m == null) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        if (!body.has("optin")) {
            return BackendServer.error("400", "optin is required");
        }
        for (JsonElement e : preferences.get(m.accountNumber)) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "id").equals(vars[1])) {
                boolean optin = body.get("optin").getAsBoolean();
                if (optin && p.get("verificationRequired").getAsBoolean() && !verified.contains(m.accountNumber)) {
                    return BackendServer.error("2103", "Verify your eligibility before opting in.");
                }
                p.addProperty("optin", optin);
                JsonObject answer = BackendServer.success();
                answer.addProperty("id", vars[1]);
                answer.addProperty("optin", optin);
                return answer;
            }
        }
        return BackendServer.error("404", "No such preference.");
    }

    // ---- member attributes ----

    private JsonObject attributes(BackendServer.Call call, String[] vars) {
        BackendServer.Member m = member(call, vars[0]);
        if (m == null) {
            return BackendServer.invalidToken();
        }
        JsonObject answer = BackendServer.success();
        answer.add("memberAttributes", attributes.get(m.accountNumber).deepCopy());
        return answer;
    }

    /** Adds the attributes under attributeId; one of the same name and id is replaced. */
    private JsonObject updateAttributes(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        JsonArray list = attributes.get(str(body, "accountNumber"));
        if (list == null) {
            return BackendServer.error("1101", "No such account.");
        }
        if (str(body, "attributeId").isEmpty() || !body.has("memberAttributes")) {
            return BackendServer.error("400", "attributeId and memberAttributes are required");
        }
        for (JsonElement e : body.getAsJsonArray("memberAttributes")) {
            JsonObject given = e.getAsJsonObject().deepCopy();
            given.addProperty("attributeId", str(body, "attributeId"));
            for (int i = list.size() - 1; i >= 0; i--) {
                JsonObject old = list.get(i).getAsJsonObject();
                if (str(old, "attributeId").equals(str(given, "attributeId")) && str(old, "name").equals(str(given, "name"))) {
                    list.remove(i);
                }
            }
            list.add(given);
        }
        JsonObject answer = BackendServer.success();
        answer.addProperty("count", list.size());
        return answer;
    }

    // ---- settings, sweepstakes, check-ins, location clicks ----

    /** The app settings for the device's OS; an app older than the minimum version must upgrade. */
    private JsonObject settings(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        String os = call.query.getOrDefault("deviceOS", "");
        if (!os.equalsIgnoreCase("Android") && !os.equalsIgnoreCase("iOS")) {
            return BackendServer.error("400", "deviceOS is required");
        }
        String minimum = os.equalsIgnoreCase("Android") ? "1.0" : "2.0";
        String version = call.query.getOrDefault("versionNumber", "");
        JsonObject answer = BackendServer.success();
        answer.addProperty("deviceOS", os);
        answer.addProperty("minimumVersion", minimum);
        answer.addProperty("upgradeRequired", !version.isEmpty() && compareVersions(version, minimum) < 0);
        answer.addProperty("supportPhone", "8005550100");
        return answer;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String n) {
        String d = n.replaceAll("[^0-9].*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    /** One entry per member and category; the terms must be accepted. */
    private JsonObject sweepstake(BackendServer.Call call, String[] vars) {
        String account = s.memberOf(call);
        if (account == null) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        if (!"true".equals(str(body, "termsAcceptance"))) {
            return BackendServer.error("1301", "Accept the sweepstake rules to enter.");
        }
        if (str(body, "firstName").isEmpty() || str(body, "lastName").isEmpty()) {
            return BackendServer.error("1004", "First and last name are required.");
        }
        String category = str(body, "category").isEmpty() ? "general" : str(body, "category");
        List<String> entered = sweepstakes.computeIfAbsent(account, k -> new ArrayList<>());
        if (entered.contains(category)) {
            return BackendServer.error("1302", "You have already entered this sweepstake.");
        }
        entered.add(category);
        JsonObject answer = BackendServer.success();
        answer.addProperty("entryId", account + "-" + category);
        answer.addProperty("entries", entered.size());
        return answer;
    }

    /** A check-in at a site, at most once a day per site (the stand-in keeps no dates: once). */
    private JsonObject checkIn(BackendServer.Call call, String[] vars) {
        BackendServer.Member m = member(call, vars[0]);
        if (m == null) {
            return BackendServer.invalidToken();
        }
        String site = str(call.json(), "siteId");
        if (site.isEmpty()) {
            return BackendServer.error("400", "siteId is required");
        }
        List<String> sites = checkIns.computeIfAbsent(m.accountNumber, k -> new ArrayList<>());
        if (sites.contains(site)) {
            return BackendServer.error("1401", "You have already checked in here today.");
        }
        sites.add(site);
        JsonObject answer = BackendServer.success();
        answer.addProperty("siteId", site);
        answer.addProperty("checkInCount", sites.size());
        return answer;
    }

    private JsonObject locationClick(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        String location = str(call.json(), "locationId");
        if (location.isEmpty()) {
            return BackendServer.error("400", "locationId is required");
        }
        int count = clicks.merge(location, 1, Integer::sum);
        JsonObject answer = BackendServer.success();
        answer.addProperty("locationId", location);
        answer.addProperty("clicks", count);
        return answer;
    }
}
