package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Backend stand-in: the pay-at-the-pump service (ZipLine). Every call needs the service's Basic
 * credentials and answers {"Error":{"ID":0}} or a non-zero ID with a Message. Enrolled members
 * have a PIN and an ACH card; a user token (30 days) is issued for email + PIN, and a payment
 * session for an enrolled email (payment auth token) or for the user token sealed with the service's
 * RSA public key (transaction token). An outdoor session becomes Authorized when a pump of a
 * ZipLine store is activated for it; a session's result reads "1" (in progress) twice once it is
 * under way, then "2" (completed) with the amount; a cancelled session stops there. Also the
 * ACH card's reset-PIN page, validation and replacement (with the member host's
 * members/{acct}/cards/replace, which updates the member's card list).
 */
public final class ZipLineRoutes {
    public static final String AUTH_KEY = "coremark-zipline";
    public static final String AUTH_VALUE = "zipline-secret";
    /** Seeded ZipLine stores: StoreCode (the udk of a location of the places routes), name, pumps. */
    static final String[][] STORES = {{"S12", "Coremark #12 Peachtree", "8"}, {"S7", "Coremark #7 Midtown", "12"}};
    private static final Map<BackendServer, ZipLineRoutes> BY_SERVER = new java.util.WeakHashMap<>();
    private final BackendServer s;
    private final KeyPair keys;
    /** email -> PIN of the members enrolled with ZipLine. */
    final Map<String, String> pins = new LinkedHashMap<>();
    /** user token -> email, expiry */
    final Map<String, Object[]> userTokens = new LinkedHashMap<>();
    /** SessionID -> session */
    public final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    /** ACH card number -> the number ZipLine replaced it with */
    final Map<String, String> replacements = new LinkedHashMap<>();

    ZipLineRoutes(BackendServer server) {
        this.s = server;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        synchronized (BY_SERVER) {
            BY_SERVER.put(server, this);
        }
    }

    public static ZipLineRoutes of(BackendServer server) {
        synchronized (BY_SERVER) {
            return BY_SERVER.get(server);
        }
    }

    void register() {
        pins.put("member@example.com", "1234");
        s.route("POST", "zipline/stores", this::stores);
        s.route("POST", "zipline/usertoken", this::userToken);
        s.route("POST", "zipline/paymentauthtoken", this::paymentAuthToken);
        s.route("POST", "zipline/transactiontoken", this::transactionToken);
        s.route("POST", "zipline/activatepump", this::activatePump);
        s.route("POST", "zipline/transactionresult", this::transactionResult);
        s.route("POST", "zipline/canceltransaction", this::cancel);
        s.route("POST", "zipline/validatecard", this::validateCard);
        s.route("POST", "zipline/replacecard", this::replaceCard);
        s.route("POST", "zipline/resetpin", this::resetPin);
        s.route("PUT", "members/{}/cards/replace", this::mwsReplace);
    }

    static JsonObject answer(int id, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("ID", id);
        error.addProperty("Message", message);
        JsonObject o = new JsonObject();
        o.add("Error", error);
        return o;
    }

    static JsonObject ok() {
        return answer(0, "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private boolean authorized(BackendServer.Call call) {
        return BackendServer.basicAuth(AUTH_KEY, AUTH_VALUE).equals(call.header("Authorization"));
    }

    /** Checks the service credentials; null when they hold, else the error answer. */
    private JsonObject denied(BackendServer.Call call) {
        return authorized(call) ? null : answer(1, "Not authorized.");
    }

    private JsonObject stores(BackendServer.Call call, String[] vars) {
        JsonObject no = denied(call);
        if (no != null) {
            return no;
        }
        JsonArray list = new JsonArray();
        for (String[] st : STORES) {
            JsonObject o = new JsonObject();
            o.addProperty("StoreCode", st[0]);
            o.addProperty("StoreName", st[1]);
            o.addProperty("Pumps", Integer.parseInt(st[2]));
            list.add(o);
        }
        JsonObject a = ok();
        a.add("Stores", list);
        return a;
    }

    /** null when email and PIN match an enrolled member, else the error answer. */
    private JsonObject checkPin(JsonObject body) {
        String pin = pins.get(str(body, "Email").toLowerCase());
        if (pin == null) {
            return answer(2, "This email is not enrolled for pay at the pump.");
        }
        return pin.equals(str(body, "PIN")) ? null : answer(3, "The PIN is not correct.");
    }

    private synchronized JsonObject userToken(BackendServer.Call call, String[] vars) {
        JsonObject body = call.json();
        JsonObject no = denied(call);
        no = no != null ? no : checkPin(body);
        if (no != null) {
            return no;
        }
        String token = UUID.randomUUID().toString();
        LocalDate expiry = LocalDate.now().plusDays(30);
        userTokens.put(token, new Object[] {str(body, "Email").toLowerCase(), expiry});
        JsonObject a = ok();
        a.addProperty("UserToken", token);
        a.addProperty("KeyID", "K1");
        a.addProperty("PublicKey", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----");
        a.addProperty("TokenExpiration", expiry.format(DateTimeFormatter.BASIC_ISO_DATE));
        return a;
    }

    private JsonObject session(String email, String channel) {
        String id = UUID.randomUUID().toString();
        JsonObject session = new JsonObject();
        session.addProperty("email", email);
        session.addProperty("channel", channel);
        session.addProperty("status", "PreAuthorized");
        session.addProperty("reads", 0);
        sessions.put(id, session);
        JsonObject a = ok();
        a.addProperty("SessionID", id);
        // the code the member shows at the register or the pump
        a.addProperty("Token", String.format("%06d", Math.abs(id.hashCode()) % 1000000));
        return a;
    }

    private synchronized JsonObject paymentAuthToken(BackendServer.Call call, String[] vars) {
        JsonObject body = call.json();
        JsonObject no = denied(call);
        // the app asks for it with the member's email (and the device's address); the PIN is entered at the register or pump
        no = no != null || pins.containsKey(str(body, "Email").toLowerCase()) ? no
                : answer(2, "This email is not enrolled for pay at the pump.");
        return no != null ? no : session(str(body, "Email").toLowerCase(), "PIN");
    }

    private synchronized JsonObject transactionToken(BackendServer.Call call, String[] vars) {
        JsonObject no = denied(call);
        if (no != null) {
            return no;
        }
        JsonObject body = call.json();
        String token;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            token = new String(cipher.doFinal(Base64.getDecoder().decode(str(body, "EncryptedUserToken"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return answer(5, "The user token could not be read.");
        }
        Object[] user = "K1".equals(str(body, "KeyID")) ? userTokens.get(token) : null;
        if (user == null || ((LocalDate) user[1]).isBefore(LocalDate.now())) {
            return answer(5, "The user token is not valid. Please enter your PIN.");
        }
        return session((String) user[0], "UserToken");
    }

    private JsonObject live(JsonObject body) {
        JsonObject session = sessions.get(str(body, "SessionID"));
        return session == null || "Canceled".equals(str(session, "status")) ? null : session;
    }

    private synchronized JsonObject activatePump(BackendServer.Call call, String[] vars) {
        JsonObject no = denied(call);
        if (no != null) {
            return no;
        }
        JsonObject body = call.json();
        JsonObject session = live(body);
        if (session == null || !"PreAuthorized".equals(str(session, "status"))) {
            return answer(10, "This payment can't start a pump.");
        }
        String[] store = null;
        for (String[] st : STORES) {
            store = st[0].equals(str(body, "StoreCode")) ? st : store;
        }
        int pump;
        try {
            pump = Integer.parseInt(str(body, "PumpNumber"));
        } catch (NumberFormatException e) {
            pump = 0;
        }
        if (store == null || pump < 1 || pump > Integer.parseInt(store[2])) {
            return answer(11, "No such pump at this store.");
        }
        JsonObject prefs = body.has("CustomerPreferences") ? body.getAsJsonObject("CustomerPreferences") : new JsonObject();
        session.addProperty("status", "Authorized");
        session.addProperty("StoreCode", store[0]);
        session.addProperty("PumpNumber", pump);
        session.addProperty("AuthAmount", str(prefs, "AuthAmount").isEmpty() ? "100.00" : str(prefs, "AuthAmount"));
        return ok();
    }

    /** Status 1 while under way (the first two reads), then 2 with the amount; 4 once cancelled. */
    private synchronized JsonObject transactionResult(BackendServer.Call call, String[] vars) {
        JsonObject no = denied(call);
        if (no != null) {
            return no;
        }
        JsonObject session = sessions.get(str(call.json(), "SessionID"));
        if (session == null) {
            return answer(12, "No such payment.");
        }
        String status = str(session, "status");
        JsonObject result = new JsonObject();
        if ("Canceled".equals(status)) {
            result.addProperty("TransactionStatus", "4");
        } else if ("Completed".equals(status)) {
            result.addProperty("TransactionStatus", "2");
            result.addProperty("TransactionAmount", str(session, "amount"));
        } else {
            int reads = session.get("reads").getAsInt() + 1;
            session.addProperty("reads", reads);
            boolean underWay = "Authorized".equals(status) || !session.has("StoreCode") && "PIN".equals(str(session, "channel"));
            if (underWay && reads > 2) {
                session.addProperty("status", "Completed");
                session.addProperty("amount", session.has("AuthAmount") ? String.format("%.2f",
                        Math.min(42.17, Double.parseDouble(str(session, "AuthAmount")))) : "18.40");
                result.addProperty("TransactionStatus", "2");
                result.addProperty("TransactionAmount", str(session, "amount"));
            } else {
                result.addProperty("TransactionStatus", "1");
            }
        }
        JsonObject a = ok();
        a.add("TransactionResult", result);
        return a;
    }

    private synchronized JsonObject cancel(BackendServer.Call call, String[] vars) {
        JsonObject no = denied(call);
        if (no != null) {
            return no;
        }
        JsonObject session = live(call.json());
        if (session == null || "Completed".equals(str(session, "status"))) {
            return answer(12, "No such payment to cancel.");
        }
        session.addProperty("status", "Canceled");
        return ok();
    }

    /** The ACH card enrolled with ZipLine of the member with this email, or null. */
    private JsonObject achCard(String email) {
        for (BackendServer.Member m : s.members.values()) {
            if (m.userId.equalsIgnoreCase(email)) {
                PaymentRoutes payments = PaymentRoutes.of(s);
                for (JsonObject c : payments.cards.getOrDefault(m.accountNumber, new java.util.ArrayList<>())) {
                    if ("ACH".equals(str(c, "cardType"))) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    private synchronized JsonObject validateCard(BackendServer.Call call, String[] vars) {
        JsonObject no = denied(call);
        if (no != null) {
            return no;
        }
        JsonObject body = call.json();
        JsonObject card = achCard(str(body, "email"));
        if (card == null || !str(card, "cardNumber").equals(str(body, "cardNumber"))) {
            return answer(20, "This card is not enrolled for pay at the pump.");
        }
        JsonObject a = ok();
        a.addProperty("CardStatus", "ACTIVE");
        return a;
    }

    private synchronized JsonObject replaceCard(BackendServer.Call call, String[] vars) {
        JsonObject no = denied(call);
        if (no != null) {
            return no;
        }
        JsonObject body = call.json();
        JsonObject card = achCard(str(body, "email"));
        if (card == null || !str(card, "cardNumber").equals(str(body, "oldcardnumber"))) {
            return answer(21, "This card can't be replaced.");
        }
        String next = "ZL-" + String.format("%04d", Integer.parseInt(str(card, "cardNumber").substring(3)) + 1);
        replacements.put(str(card, "cardNumber"), next);
        JsonObject a = ok();
        a.addProperty("NewCardNumber", next);
        return a;
    }

    /** The member host's record of a replacement ZipLine made: the ACH card takes the new number. */
    private synchronized JsonObject mwsReplace(BackendServer.Call call, String[] vars) {
        if (s.memberOf(call) == null || !s.memberOf(call).equals(vars[0])) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        for (JsonObject c : PaymentRoutes.of(s).cards.getOrDefault(vars[0], new java.util.ArrayList<>())) {
            String next = replacements.get(str(body, "oldCardNumber"));
            if ("ACH".equals(str(c, "cardType")) && str(c, "cardNumber").equals(str(body, "oldCardNumber")) && next != null) {
                c.addProperty("cardNumber", next);
                replacements.remove(str(body, "oldCardNumber"));
                return BackendServer.success();
            }
        }
        return BackendServer.error("4020", "No such card to replace.");
    }

    /**
     * The reset-PIN page: Base64 HTML under "html" of a JSON answer, the form the app's WEB element
     * loads (the stand-in answers JSON only).
     */
    private JsonObject resetPin(BackendServer.Call call, String[] vars) {
        JsonObject no = denied(call);
        if (no != null) {
            return no;
        }
        String email = str(call.json(), "email");
        if (!pins.containsKey(email.toLowerCase())) {
            return answer(2, "This email is not enrolled for pay at the pump.");
        }
        JsonObject a = ok();
        a.addProperty("html", Base64.getEncoder().encodeToString(("<html><body><h3>Reset your pay at the pump PIN</h3><form method=\"post\">"
                + "<input type=\"hidden\" name=\"email\" value=\"" + email + "\"><input name=\"pin\" type=\"password\">"
                + "<button>Save PIN</button></form></body></html>").getBytes(StandardCharsets.UTF_8)));
        return a;
    }
}
