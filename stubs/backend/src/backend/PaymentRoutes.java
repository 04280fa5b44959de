package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backend stand-in: the payment host. The card config (participants and their card number ranges),
 * the payment terms, transaction tokens (one use, per member) and the payment cards linked per
 * member: link (card fields sealed with the transaction token, AES-256-GCM under its SHA-256),
 * unlink, opt in/out and single swipe. GET members/{acct}/cards lists the member's payment cards
 * (cardType "payment") with its ACH cards (cardType "ACH", enrolled with ZipLine).
 */
public final class PaymentRoutes {
    /** Seeded participant: udk, name and the card number range it issues (inclusive bounds). */
    static final String[][] PARTICIPANTS = {
            {"7001", "Fuel Rewards Visa", "4111110000000000", "4111119999999999"},
            {"7002", "Grocer Mastercard", "5500000000000000", "5500009999999999"},
    };
    private static final Map<BackendServer, PaymentRoutes> BY_SERVER = new java.util.WeakHashMap<>();
    private final BackendServer s;
    /** transaction token -> account it was issued to; removed when used. */
    public final Map<String, String> txnTokens = new java.util.concurrent.ConcurrentHashMap<>();
    /** account -> its cards (payment and ACH), in link order. */
    final Map<String, List<JsonObject>> cards = new LinkedHashMap<>();
    private int nextCard = 1;

    PaymentRoutes(BackendServer server) {
        this.s = server;
        synchronized (BY_SERVER) {
            BY_SERVER.put(server, this);
        }
    }

    /** The payment routes of a server (other routes read the member's cards through it). */
    public static PaymentRoutes of(BackendServer server) {
        synchronized (BY_SERVER) {
            return BY_SERVER.get(server);
        }
    }

    void register() {
        JsonObject ach = card("100200300", "ACH", "ZL-0001", "6035710000001234", "7900");
        JsonObject zipline = new JsonObject();
        zipline.addProperty("Zipline", "ENROLLED");
        ach.add("enrollmentStatus", zipline);
        JsonObject linked = card("100200300", "payment", null, "4111111111111111", "7001");
        linked.getAsJsonObject("enrollmentStatus").addProperty("SingleSwipe", "OPTOUT");
        s.route("GET", "card/config", this::config);
        s.route("GET", "paymentcard/terms", this::terms);
        s.route("GET", "members/{}/txntoken", this::txnToken);
        s.route("POST", "members/{}/paymentcard/link", this::link);
        s.route("POST", "members/{}/paymentcard/unlink", this::unlink);
        s.route("PUT", "members/{}/paymentcard/opt", this::opt);
        s.route("PUT", "members/{}/cards/singleswipe", this::singleSwipe);
        s.route("GET", "members/{}/cards", this::list);
    }

    /** The member's cards, as GET members/{acct}/cards lists them. */
    public synchronized JsonArray cardsOf(String account) {
        JsonArray list = new JsonArray();
        for (JsonObject c : cards.getOrDefault(account, new ArrayList<>())) {
            list.add(c.deepCopy());
        }
        return list;
    }

    private synchronized JsonObject card(String account, String type, String number, String pan, String retailerId) {
        JsonObject c = new JsonObject();
        c.addProperty("cardType", type);
        c.addProperty("cardNumber", number != null ? number : "XXXXXXXXXXXX" + pan.substring(pan.length() - 4));
        c.addProperty("lastFour", pan.substring(pan.length() - 4));
        c.addProperty("virtualCardNumber", "VC" + (1000 + nextCard++));
        c.addProperty("retailerId", retailerId);
        c.addProperty("orgRetailerId", retailerId);
        c.addProperty("optStatus", "OPTIN");
        c.add("enrollmentStatus", new JsonObject());
        c.addProperty("pan", pan);
        cards.computeIfAbsent(account, k -> new ArrayList<>()).add(c);
        return c;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String participantOf(String pan) {
        for (String[] p : PARTICIPANTS) {
            if (pan.length() == p[2].length() && pan.compareTo(p[2]) >= 0 && pan.compareTo(p[3]) <= 0) {
                return p[0];
            }
        }
        return null;
    }

    /** card/config (no auth): one CardRange entry per participant range. */
    private JsonObject config(BackendServer.Call call, String[] vars) {
        JsonArray ranges = new JsonArray();
        for (String[] p : PARTICIPANTS) {
            JsonObject participant = new JsonObject();
            participant.addProperty("udk", p[0]);
            participant.addProperty("name", p[1]);
            JsonObject optIn = new JsonObject();
            optIn.addProperty("display", "true");
            optIn.addProperty("defaultvalue", "false");
            participant.add("optIn", optIn);
            JsonObject range = new JsonObject();
            range.addProperty("start", p[2]);
            range.addProperty("end", p[3]);
            JsonObject entry = new JsonObject();
            entry.add("participant", participant);
            entry.add("range", range);
            ranges.add(entry);
        }
        JsonObject answer = BackendServer.success();
        answer.add("CardRange", ranges);
        return answer;
    }

    /** paymentcard/terms (API token): the terms each participant's card is linked under. */
    private JsonObject terms(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonArray terms = new JsonArray();
        for (String[] p : PARTICIPANTS) {
            JsonObject t = new JsonObject();
            t.addProperty("retailerId", p[0]);
            t.addProperty("version", "2");
            t.addProperty("text", "By linking your " + p[1] + " you agree to earn rewards on qualifying purchases.");
            terms.add(t);
        }
        JsonObject answer = BackendServer.success();
        answer.add("terms", terms);
        return answer;
    }

    private boolean isMember(BackendServer.Call call, String account) {
        return account.equals(s.memberOf(call));
    }

    /** members/{acct}/txntoken (member token): a new one-use transaction token. */
    private JsonObject txnToken(BackendServer.Call call, String[] vars) {
        if (!isMember(call, vars[0])) {
            return BackendServer.invalidToken();
        }
        String token = UUID.randomUUID().toString();
        txnTokens.put(token, vars[0]);
        JsonObject t = new JsonObject();
        t.addProperty("txnToken", token);
        JsonObject answer = BackendServer.success();
        answer.add("token", t);
        return answer;
    }

    /** Opens a field sealed by the app: Base64 of IV(12) + cipher text + tag, key SHA-256(token). */
    static String open(String token, String sealed) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(sealed));
            byte[] iv = new byte[12];
            in.get(iv);
            byte[] rest = new byte[in.remaining()];
            in.get(rest);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(rest), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (d < 0 || d > 9) {
                return false;
            }
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return pan.length() >= 12 && sum % 10 == 0;
    }

    /**
     * members/{acct}/paymentcard/link: the card number and expiry come sealed with a transaction
     * token issued to this member, which the link uses up. The card must pass the Luhn check, not
     * be expired, fall in a participant's range and not be linked already.
     */
    private synchronized JsonObject link(BackendServer.Call call, String[] vars) {
        if (!isMember(call, vars[0])) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        String pan = null;
        String month = null;
        String year = null;
        for (Map.Entry<String, String> t : txnTokens.entrySet()) {
            if (t.getValue().equals(vars[0]) && (pan = open(t.getKey(), str(body, "cardNumber"))) != null) {
                month = open(t.getKey(), str(body, "expirationMonth"));
                year = open(t.getKey(), str(body, "expirationYear"));
                txnTokens.remove(t.getKey());
                break;
            }
        }
        if (pan == null || month == null || year == null) {
            return BackendServer.error("4001", "The card details could not be read. Please try again.");
        }
        pan = pan.replaceAll("[ -]", "");
        if (!luhn(pan)) {
            return BackendServer.error("4002", "The card number is not valid.");
        }
        try {
            int y = Integer.parseInt(year.trim());
            YearMonth expiry = YearMonth.of(y < 100 ? 2000 + y : y, Integer.parseInt(month.trim()));
            if (expiry.isBefore(YearMonth.now())) {
                return BackendServer.error("4003", "The card has expired.");
            }
        } catch (RuntimeException e) {
            return BackendServer.error("4003", "The expiration date is not valid.");
        }
        String participant = participantOf(pan);
        if (participant == null) {
            return BackendServer.error("4004", "This card can't be linked to the program.");
        }
        for (JsonObject c : cards.getOrDefault(vars[0], new ArrayList<>())) {
            if (pan.equals(str(c, "pan"))) {
                return BackendServer.error("4005", "This card is linked already.");
            }
        }
        JsonObject c = card(vars[0], "payment", null, pan, participant);
        JsonObject status = body.has("enrollmentStatus") ? body.getAsJsonObject("enrollmentStatus") : new JsonObject();
        c.getAsJsonObject("enrollmentStatus").addProperty("SingleSwipe",
                "OptIn".equalsIgnoreCase(str(status, "singleSwipe")) ? "OPTIN" : "OPTOUT");
        c.addProperty("billingZipCode", str(body, "billingZipCode"));
        JsonObject answer = BackendServer.success();
        JsonObject shown = c.deepCopy();
        shown.remove("pan");
        answer.add("card", shown);
        return answer;
    }

    private JsonObject find(String account, String virtualCardNumber) {
        for (JsonObject c : cards.getOrDefault(account, new ArrayList<>())) {
            if ("payment".equals(str(c, "cardType")) && str(c, "virtualCardNumber").equals(virtualCardNumber)) {
                return c;
            }
        }
        return null;
    }

    /** members/{acct}/paymentcard/unlink: {virtualCardNumber, retailerId} of a linked card. */
    private synchronized JsonObject unlink(BackendServer.Call call, String[] vars) {
        if (!isMember(call, vars[0])) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        JsonObject c = find(vars[0], str(body, "virtualCardNumber"));
        if (c == null || !str(c, "retailerId").equals(str(body, "retailerId"))) {
            return BackendServer.error("4010", "No such linked card.");
        }
        cards.get(vars[0]).remove(c);
        return BackendServer.success();
    }

    /** members/{acct}/paymentcard/opt: {virtualCardNumber, optStatus OPTIN|OPTOUT}. */
    private synchronized JsonObject opt(BackendServer.Call call, String[] vars) {
        if (!isMember(call, vars[0])) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        JsonObject c = find(vars[0], str(body, "virtualCardNumber"));
        String status = str(body, "optStatus").toUpperCase(Locale.ROOT);
        if (c == null) {
            return BackendServer.error("4010", "No such linked card.");
        }
        if (!status.equals("OPTIN") && !status.equals("OPTOUT")) {
            return BackendServer.error("4011", "optStatus must be OPTIN or OPTOUT.");
        }
        c.addProperty("optStatus", status);
        JsonObject answer = BackendServer.success();
        answer.addProperty("optStatus", status);
        return answer;
    }

    /** members/{acct}/cards/singleswipe: cards [{virtualCardNumber, retailerId, enrollmentStatus{singleSwipe}}]. */
    private synchronized JsonObject singleSwipe(BackendServer.Call call, String[] vars) {
        if (!isMember(call, vars[0])) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        JsonArray list = body.has("cards") ? body.getAsJsonArray("cards") : new JsonArray();
        if (list.size() == 0) {
            return BackendServer.error("4012", "No cards given.");
        }
        List<JsonObject> changed = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject item = e.getAsJsonObject();
            JsonObject c = find(vars[0], str(item, "virtualCardNumber"));
            JsonObject status = item.has("enrollmentStatus") ? item.getAsJsonObject("enrollmentStatus") : new JsonObject();
            String swipe = str(status, "singleSwipe").toUpperCase(Locale.ROOT);
            if (c == null || !(swipe.equals("OPTIN") || swipe.equals("OPTOUT"))) {
                return BackendServer.error("4013", "Card " + str(item, "virtualCardNumber") + " can't be changed.");
            }
            changed.add(c);
        }
        for (int i = 0; i < changed.size(); i++) {
            String swipe = str(list.get(i).getAsJsonObject().getAsJsonObject("enrollmentStatus"), "singleSwipe");
            changed.get(i).getAsJsonObject("enrollmentStatus").addProperty("SingleSwipe", swipe.toUpperCase(Locale.ROOT));
        }
        return BackendServer.success();
    }

    /** members/{acct}/cards (member token): retailerCards, without the card numbers in full. */
    private JsonObject list(BackendServer.Call call, String[] vars) {
        if (!isMember(call, vars[0])) {
            return BackendServer.invalidToken();
        }
        JsonArray list = cardsOf(vars[0]);
        for (JsonElement e : list) {
            e.getAsJsonObject().remove("pan");
        }
        JsonObject answer = BackendServer.success();
        answer.add("retailerCards", list);
        return answer;
    }
}
