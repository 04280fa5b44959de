package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Backend stand-in: the member's points. Every balance is summed from the member's ledger of
 * transactions (each with issuance and redemption lines per participant; pending lines are not yet
 * redeemable), so redemptions and promotion codes change what the balance, history and catalog
 * report. Also the reward catalog of the program's retailer, the rewards redeemed from it and the
 * promotion codes. Registers the offer routes too (OfferRoutes).
 */
final class RewardsRoutes {
    /** The program's own retailer: its catalog redeems its points. */
    static final String RETAILER = "1000";
    /** 100 points convert to 1.00 USD, at most 5000 points at a time. */
    static final int POINTS_PER_UNIT = 100;
    static final int CONVERSION_LIMIT = 5000;

    private final BackendServer s;
    /** account -> transactions, newest first */
    final Map<String, List<JsonObject>> ledgers = new LinkedHashMap<>();
    /** account -> rewards redeemed from the catalog */
    final Map<String, List<JsonObject>> rewards = new LinkedHashMap<>();
    final Map<String, JsonObject> catalog = new LinkedHashMap<>();
    /** promotion code -> points, description, expiry */
    final Map<String, JsonObject> promotions = new LinkedHashMap<>();
    final Map<String, Set<String>> usedCodes = new LinkedHashMap<>();
    private final Map<String, String> participantNames = new LinkedHashMap<>();
    private int nextReference = 5000;

    RewardsRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        seed();
        s.route("GET", "members/{}/balances", this::balances);
        s.route("GET", "members/{}/balance/details", this::balanceDetails);
        s.route("GET", "members/{}/txnhistory", this::history);
        s.route("GET", "members/{}/txndetail/{}", this::detail);
        s.route("GET", "members/{}/retailers/{}/catalog", this::catalog);
        s.route("GET", "members/{}/retailers/{}/catalog/rewards", this::catalogRewards);
        s.route("POST", "members/{}/convert", this::convert);
        s.route("GET", "promocodevalidation/programid/{}/promotionCode/{}", this::validateCode);
        s.route("GET", "promocodeactivation/programid/{}/accountNumber/{}/promotionCode/{}", this::activateCode);
        new OfferRoutes(s).register();
    }

    // ---- seed ----

    private void seed() {
        participantNames.put(RETAILER, "Coremark Stores");
        participantNames.put("49004", "Fuel Partner");
        participantNames.put("2000", "Car Wash Club");
        item("CAT-COFFEE", "Free medium coffee", 300);
        item("CAT-FUEL-10", "10 cents per gallon off", 500);
        item("CAT-CARWASH", "Free car wash", 1200);
        item("CAT-GIFT-25", "$25 gift card", 2500);
        promotion("SPRING500", 500, "Spring bonus points", "2099-12-31");
        promotion("WELCOME100", 100, "Welcome points", "2099-12-31");
        promotion("WINTER2020", 300, "Winter 2020 bonus", "2020-03-31");

        String account = "100200300";
        List<JsonObject> ledger = new ArrayList<>();
        String[][] offers = {{"OFR-FUEL", "FUEL", "Fuel rewards"}, {"OFR-COFFEE", "COFFEE", "Coffee club"},
                {"EBO443", null, null}};
        String[] participants = {RETAILER, "49004", RETAILER, "2000"};
        LocalDate day = LocalDate.of(2024, 5, 1);
        // 26 purchases, newest first; the newest two are still pending.
        for (int i = 0; i < 26; i++) {
            JsonObject t = transaction("TX" + (1000 + i), day.minusDays(3L * i).toString(), i % 2 == 0 ? "Coremark #12 Peachtree" : "Coremark #7 Midtown");
            String[] offer = offers[i % 3];
            JsonObject line = line("Issuance", participants[i % 4], 50 + (i * 37) % 150, "Purchase points", i < 2 ? "PENDING" : "POSTED");
            line.addProperty("offerUdk", offer[0]);
            if (offer[1] != null) {
                line.addProperty("attributionUdk", offer[1]);
                line.addProperty("attribution", offer[2]);
            }
            t.getAsJsonArray("transactionDetail").add(line);
            if (i % 9 == 4) {
                t.getAsJsonArray("transactionDetail").add(line("Redemption", RETAILER, 300, "Free medium coffee", "POSTED"));
            }
            ledger.add(t);
        }
        JsonObject enrol = transaction("TX0999", day.minusDays(90).toString(), "Enrolment");
        enrol.getAsJsonArray("transactionDetail").add(line("Issuance", RETAILER, 1000, "Welcome bonus", "POSTED"));
        ledger.add(enrol);
        for (JsonObject t : ledger) {
            total(t);
        }
        ledgers.put(account, ledger);
        List<JsonObject> owned = new ArrayList<>();
        JsonObject coffee = reward(catalog.get("CAT-COFFEE"), "TX1004", day.minusDays(12).toString());
        owned.add(coffee);
        rewards.put(account, owned);
        usedCodes.put(account, new HashSet<>());
    }

    private void item(String id, String name, int points) {
        JsonObject o = new JsonObject();
        o.addProperty("catalogId", id);
        o.addProperty("name", name);
        o.addProperty("points", points);
        o.addProperty("participantUdk", RETAILER);
        catalog.put(id, o);
    }

    private void promotion(String code, int points, String description, String expires) {
        JsonObject o = new JsonObject();
        o.addProperty("promotionCode", code);
        o.addProperty("points", points);
        o.addProperty("description", description);
        o.addProperty("expirationDate", expires);
        promotions.put(code, o);
    }

    private static JsonObject transaction(String referenceId, String date, String siteName) {
        JsonObject t = new JsonObject();
        t.addProperty("referenceId", referenceId);
        t.addProperty("transactionDate", date);
        t.addProperty("siteName", siteName);
        t.add("transactionDetail", new JsonArray());
        return t;
    }

    private static JsonObject line(String type, String participant, int points, String description, String status) {
        JsonObject l = new JsonObject();
        l.addProperty("transactionType", type);
        l.addProperty("participantUdk", participant);
        l.addProperty("points", points);
        l.addProperty("description", description);
        l.addProperty("status", status);
        return l;
    }

    /** Net points of a transaction: issuance adds, redemption takes. */
    private static void total(JsonObject t) {
        int net = 0;
        for (JsonElement e : t.getAsJsonArray("transactionDetail")) {
            JsonObject l = e.getAsJsonObject();
            int points = l.get("points").getAsInt();
            net += "Redemption".equals(l.get("transactionType").getAsString()) ? -points : points;
        }
        t.addProperty("netPoints", net);
    }

    private JsonObject reward(JsonObject item, String authId, String date) {
        JsonObject r = item.deepCopy();
        r.addProperty("rewardId", "RW-" + authId);
        r.addProperty("authId", authId);
        r.addProperty("issuedDate", date);
        r.addProperty("status", "ACTIVE");
        return r;
    }

    // ---- sums over the ledger ----

    /** participant -> {total, redeemable} points of an account. */
    Map<String, int[]> sums(String account) {
        Map<String, int[]> sums = new LinkedHashMap<>();
        for (JsonObject t : ledgers.getOrDefault(account, new ArrayList<>())) {
            for (JsonElement e : t.getAsJsonArray("transactionDetail")) {
                JsonObject l = e.getAsJsonObject();
                int[] sum = sums.computeIfAbsent(l.get("participantUdk").getAsString(), k -> new int[2]);
                int points = l.get("points").getAsInt();
                if ("Redemption".equals(l.get("transactionType").getAsString())) {
                    sum[0] -= points;
                    sum[1] -= points;
                } else {
                    sum[0] += points;
                    if (!"PENDING".equals(l.get("status").getAsString())) {
                        sum[1] += points;
                    }
                }
            }
        }
        return sums;
    }

    int redeemable(String account, String participant) {
        int[] sum = sums(account).get(participant);
        return sum == null ? 0 : sum[1];
    }

    private JsonObject rewardDetails(String account) {
        Map<String, int[]> sums = sums(account);
        JsonObject details = new JsonObject();
        JsonArray byParticipant = new JsonArray();
        JsonObject pointsByParticipant = new JsonObject();
        int total = 0;
        int redeemable = 0;
        for (Map.Entry<String, int[]> e : sums.entrySet()) {
            JsonObject p = amounts(e.getValue()[0], e.getValue()[1]);
            p.addProperty("participantUdk", e.getKey());
            p.addProperty("participantName", participantNames.getOrDefault(e.getKey(), e.getKey()));
            byParticipant.add(p);
            JsonObject typed = p.deepCopy();
            JsonObject conversion = new JsonObject();
            conversion.addProperty("sourceCurrencyValue", POINTS_PER_UNIT);
            conversion.addProperty("sourceCurrencyLimit", CONVERSION_LIMIT);
            conversion.addProperty("destinationCurrencyValue", "1.00");
            conversion.addProperty("destinationCurrency", "USD");
            typed.add("conversion", conversion);
            pointsByParticipant.add(e.getKey(), typed);
            total += e.getValue()[0];
            redeemable += e.getValue()[1];
        }
        details.addProperty("totalRewards", total);
        details.addProperty("redeemableRewards", redeemable);
        details.addProperty("unRedeemableRewards", total - redeemable);
        details.add("rewardsByParticipant", byParticipant);
        JsonObject points = new JsonObject();
        points.addProperty("totalRewards", total);
        points.add("rewardsByParticipant", pointsByParticipant);
        JsonObject byType = new JsonObject();
        byType.add("POINTS", points);
        details.add("balanceByRewardType", byType);
        details.add("rewardOffers", rewardOffers(account));
        return details;
    }

    /** Issued points per offer (lines that name an offer). */
    private JsonArray rewardOffers(String account) {
        Map<String, JsonObject> byOffer = new LinkedHashMap<>();
        Map<String, int[]> sums = new LinkedHashMap<>();
        for (JsonObject t : ledgers.getOrDefault(account, new ArrayList<>())) {
            for (JsonElement e : t.getAsJsonArray("transactionDetail")) {
                JsonObject l = e.getAsJsonObject();
                if (!l.has("offerUdk")) {
                    continue;
                }
                String offer = l.get("offerUdk").getAsString();
                JsonObject o = byOffer.computeIfAbsent(offer, k -> new JsonObject());
                o.addProperty("offerUdk", offer);
                for (String key : new String[]{"attributionUdk", "attribution"}) {
                    if (l.has(key)) {
                        o.add(key, l.get(key));
                    }
                }
                int[] sum = sums.computeIfAbsent(offer, k -> new int[2]);
                sum[0] += l.get("points").getAsInt();
                if (!"PENDING".equals(l.get("status").getAsString())) {
                    sum[1] += l.get("points").getAsInt();
                }
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonObject> e : byOffer.entrySet()) {
            int[] sum = sums.get(e.getKey());
            JsonObject o = e.getValue();
            for (Map.Entry<String, JsonElement> a : amounts(sum[0], sum[1]).entrySet()) {
                o.add(a.getKey(), a.getValue());
            }
            out.add(o);
        }
        return out;
    }

    private static JsonObject amounts(int total, int redeemable) {
        JsonObject o = new JsonObject();
        o.addProperty("totalRewards", total);
        o.addProperty("redeemableRewards", redeemable);
        o.addProperty("unRedeemableRewards", total - redeemable);
        return o;
    }

    // ---- routes ----

    /** The account of a call with a live member token for the account in the path, else null. */
    private String member(BackendServer.Call call, String account) {
        String owner = s.memberOf(call);
        return owner != null && owner.equals(account) && ledgers.containsKey(account) ? owner : null;
    }

    private JsonObject balances(BackendServer.Call call, String[] vars) {
        String account = member(call, vars[0]);
        if (account == null) {
            return BackendServer.invalidToken();
        }
        JsonObject answer = BackendServer.success();
        answer.add("rewardDetails", rewardDetails(account));
        return answer;
    }

    /** The balance with the points that expire: issued points last 12 months from their date. */
    private JsonObject balanceDetails(BackendServer.Call call, String[] vars) {
        String account = member(call, vars[0]);
        if (account == null) {
            return BackendServer.invalidToken();
        }
        Map<String, Integer> byMonth = new java.util.TreeMap<>();
        for (JsonObject t : ledgers.get(account)) {
            for (JsonElement e : t.getAsJsonArray("transactionDetail")) {
                JsonObject l = e.getAsJsonObject();
                if ("Issuance".equals(l.get("transactionType").getAsString())) {
                    String month = LocalDate.parse(t.get("transactionDate").getAsString()).plusMonths(12).withDayOfMonth(1).toString();
                    byMonth.merge(month, l.get("points").getAsInt(), Integer::sum);
                }
            }
        }
        JsonArray expiring = new JsonArray();
        for (Map.Entry<String, Integer> e : byMonth.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("expirationDate", e.getKey());
            o.addProperty("points", e.getValue());
            expiring.add(o);
        }
        JsonObject answer = BackendServer.success();
        answer.add("rewardDetails", rewardDetails(account));
        answer.add("pointsExpiring", expiring);
        return answer;
    }

    /** Combined auth: API token and the member's token. Pages of pageSize, newest first. */
    private JsonObject history(BackendServer.Call call, String[] vars) {
        String account = member(call, vars[0]);
        if (account == null || !s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        int page = Math.max(1, intParam(call, "pageNumber", 1));
        int size = Math.max(1, intParam(call, "pageSize", 20));
        List<JsonObject> ledger = ledgers.get(account);
        JsonArray transactions = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(ledger.size(), page * size); i++) {
            JsonObject t = ledger.get(i).deepCopy();
            t.remove("transactionDetail");
            transactions.add(t);
        }
        JsonObject answer = BackendServer.success();
        answer.add("transactions", transactions);
        answer.addProperty("pageNumber", page);
        answer.addProperty("totalRecords", ledger.size());
        answer.addProperty("moreRecordsAvailable", page * size < ledger.size());
        return answer;
    }

    private static int intParam(BackendServer.Call call, String name, int fallback) {
        try {
            return Integer.parseInt(call.query.getOrDefault(name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private JsonObject detail(BackendServer.Call call, String[] vars) {
        String account = member(call, vars[0]);
        if (account == null) {
            return BackendServer.invalidToken();
        }
        for (JsonObject t : ledgers.get(account)) {
            if (t.get("referenceId").getAsString().equals(vars[1])) {
                JsonObject answer = BackendServer.success();
                for (Map.Entry<String, JsonElement> e : t.deepCopy().entrySet()) {
                    answer.add(e.getKey(), e.getValue());
                }
                return answer;
            }
        }
        return BackendServer.error("4404", "No such transaction: " + vars[1]);
    }

    private JsonObject catalog(BackendServer.Call call, String[] vars) {
        String account = member(call, vars[0]);
        if (account == null) {
            return BackendServer.invalidToken();
        }
        int points = redeemable(account, vars[1]);
        JsonArray items = new JsonArray();
        for (JsonObject item : catalog.values()) {
            if (item.get("participantUdk").getAsString().equals(vars[1])) {
                JsonObject o = item.deepCopy();
                o.addProperty("redeemable", o.get("points").getAsInt() <= points);
                items.add(o);
            }
        }
        JsonObject answer = BackendServer.success();
        answer.addProperty("retailerId", vars[1]);
        answer.addProperty("redeemableRewards", points);
        answer.add("catalog", items);
        return answer;
    }

    private JsonObject catalogRewards(BackendServer.Call call, String[] vars) {
        String account = member(call, vars[0]);
        if (account == null) {
            return BackendServer.invalidToken();
        }
        JsonArray owned = new JsonArray();
        for (JsonObject r : rewards.get(account)) {
            if (r.get("participantUdk").getAsString().equals(vars[1])) {
                owned.add(r.deepCopy());
            }
        }
        JsonObject answer = BackendServer.success();
        answer.add("rewards", owned);
        return answer;
    }

    /** Redeems the member's points for a catalog item: body {catalogId}. Answers the authId. */
    private synchronized JsonObject convert(BackendServer.Call call, String[] vars) {
        String account = member(call, vars[0]);
        if (account == null) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        JsonObject item = body.has("catalogId") ? catalog.get(body.get("catalogId").getAsString()) : null;
        if (item == null) {
            return BackendServer.error("4001", "Unknown reward");
        }
        String participant = item.get("participantUdk").getAsString();
        int cost = item.get("points").getAsInt();
        int available = redeemable(account, participant);
        if (available < cost) {
            return BackendServer.error("4002", "Not enough points: " + available + " of " + cost);
        }
        String authId = "TX" + (nextReference++);
        String today = LocalDate.now().toString();
        JsonObject t = transaction(authId, today, "Rewards catalog");
        t.getAsJsonArray("transactionDetail").add(line("Redemption", participant, cost, item.get("name").getAsString(), "POSTED"));
        total(t);
        ledgers.get(account).add(0, t);
        rewards.get(account).add(0, reward(item, authId, today));
        JsonObject answer = BackendServer.success();
        answer.addProperty("authId", authId);
        answer.addProperty("pointsRedeemed", cost);
        answer.addProperty("redeemableRewards", available - cost);
        return answer;
    }

    private JsonObject promotionOf(String code) {
        return promotions.get(code.trim().toUpperCase(Locale.ROOT));
    }

    private static boolean expired(JsonObject promotion) {
        return LocalDate.parse(promotion.get("expirationDate").getAsString()).isBefore(LocalDate.now());
    }

    private static JsonObject invalidCode(String code, String message) {
        JsonObject answer = BackendServer.error(code, message);
        answer.addProperty("ValidCode", false);
        return answer;
    }

    private JsonObject validateCode(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject promotion = promotionOf(vars[1]);
        if (promotion == null || expired(promotion)) {
            return invalidCode("3001", "This code is not valid.");
        }
        JsonObject answer = promotion.deepCopy();
        answer.addProperty("ValidCode", true);
        return answer;
    }

    /** Awards the promotion's points once per member, as a posted issuance. */
    private synchronized JsonObject activateCode(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        String account = vars[1];
        JsonObject promotion = promotionOf(vars[2]);
        if (!ledgers.containsKey(account)) {
            return invalidCode("3003", "Unknown account");
        }
        if (promotion == null || expired(promotion)) {
            return invalidCode("3001", "This code is not valid.");
        }
        String code = promotion.get("promotionCode").getAsString();
        if (!usedCodes.get(account).add(code)) {
            return invalidCode("3002", "This code was already used.");
        }
        String referenceId = "TX" + (nextReference++);
        JsonObject t = transaction(referenceId, LocalDate.now().toString(), "Promotion " + code);
        t.getAsJsonArray("transactionDetail").add(line("Issuance", RETAILER, promotion.get("points").getAsInt(), promotion.get("description").getAsString(), "POSTED"));
        total(t);
        ledgers.get(account).add(0, t);
        JsonObject answer = BackendServer.success();
        answer.addProperty("ValidCode", true);
        answer.addProperty("pointsAwarded", promotion.get("points").getAsInt());
        answer.addProperty("referenceId", referenceId);
        return answer;
    }
}
