package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend stand-in: offer categories and offers (filtered by category, retailer, site and the
 * bounding box sent), the member's opt-ins and progress on offers (rewards in progress and
 * earned), offer requirements (a retailer's rules the member must accept first), personal fuel
 * prices (the site's price less the member's earned cents-per-gallon offers there) and a public
 * JSON feed of featured offers.
 */
final class OfferRoutes {
    private final BackendServer s;
    final Map<String, JsonObject> sites = new LinkedHashMap<>();
    final Map<String, JsonObject> offers = new LinkedHashMap<>();
    final List<JsonObject> categories = new ArrayList<>();
    /** retailer -> rules text */
    final Map<String, List<String>> rules = new LinkedHashMap<>();
    /** account -> retailers whose rules the member accepted */
    final Map<String, Set<String>> accepted = new LinkedHashMap<>();
    /** account -> offer id -> OPTIN / OPTOUT */
    final Map<String, Map<String, String>> optIns = new LinkedHashMap<>();
    /** account -> offer id -> units done so far */
    final Map<String, Map<String, Integer>> progress = new LinkedHashMap<>();

    OfferRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        seed();
        s.route("GET", "categories", this::categories);
        s.route("GET", "retailer/offers", this::retailerOffers);
        s.route("GET", "offers", this::offers);
        s.route("GET", "offers/{}", this::offerDetails);
        s.route("POST", "members/{}/offerids/{}", this::optIn);
        s.route("GET", "members/{}/rewardsInProgress", this::rewardsInProgress);
        s.route("GET", "members/{}/personalprice", this::personalPrice);
        s.route("GET", "members/{}/retailers/{}/rules", this::rules);
        s.route("POST", "members/{}/retailers/{}/rules", this::acceptRules);
        s.route("GET", "feeds/{}", this::feed);
    }

    // ---- seed ----

    private void seed() {
        site("S12", "Coremark #12 Peachtree", 33.7700, -84.3870, 3.299);
        site("S7", "Coremark #7 Midtown", 33.7840, -84.3830, 3.359);
        site("S31", "Coremark #31 Decatur", 33.7748, -84.2963, 3.249);
        site("S88", "Coremark #88 Savannah", 32.0809, -81.0912, 3.199);
        category("FUEL", "Fuel", null);
        category("FOOD", "Food & drink", null);
        category("CARWASH", "Car wash", null);
        category("FEATURED", "Featured", "http://127.0.0.1:" + s.port() + "/prod/content/feeds/featured");
        String[] fuelSites = {"S12", "S7", "S31", "S88"};
        // 24 fuel offers near Atlanta (more than one page of 20), 6 at Savannah
        for (int i = 1; i <= 30; i++) {
            String site = i > 24 ? fuelSites[1 + i % 2] : fuelSites[i % 4];
            JsonObject o = offer(String.format("OFR-F%02d", i), (5 + i) + " cents off per gallon", "FUEL", "CPG", (5 + i) / 100.0, "gal", RewardsRoutes.RETAILER, site);
            o.add("products", products(new String[]{"Unleaded fuel", "1", "1", "CPG"}));
        }
        offer("OFR-COFFEE", "Coffee club: 50 points a cup", "FOOD", "POINTS", 50, "pts", RewardsRoutes.RETAILER, "S12", "S7")
                .add("products", products(new String[]{"Medium coffee", "5", "1", "POINTS"}));
        offer("OFR-HOTDOG", "Two hot dogs for $3", "FOOD", "TARGET_PRC", 3.0, "usd", RewardsRoutes.RETAILER, "S12", "S31")
                .add("products", products(new String[]{"Hot dog", "2", "2", "TARGET_PRC"}));
        offer("OFR-PIZZA", "Free pizza slice", "FOOD", "PERCNT_OFF", 100, "pct", RewardsRoutes.RETAILER, "S7")
                .add("products", products(new String[]{"Pizza slice", "1", "1", "PERCNT_OFF"}));
        offer("OFR-SNACK", "Save $1 on any basket over $10", "FOOD", "AMT_OFF", 1.0, "usd", RewardsRoutes.RETAILER, "S31", "S88");
        offer("OFR-BBQ", "Savannah barbecue: save $2", "FOOD", "AMT_OFF", 2.0, "usd", RewardsRoutes.RETAILER, "S88");
        JsonObject wash = offer("OFR-WASH", "Save $5 on a premium wash", "CARWASH", "AMT_OFF", 5.0, "usd", "2000", "S12", "S31");
        wash.add("products", products(new String[]{"Premium wash", "1", "1", "AMT_OFF"}));
        JsonArray needs = new JsonArray();
        needs.add("RetailerRules");
        wash.add("requirementTypes", needs);
        offers.get("OFR-PIZZA").addProperty("featured", true);
        wash.addProperty("featured", true);
        rules.put("2000", Arrays.asList("One discount per wash.", "Members must scan their card before the wash.",
                "Discounts cannot be combined with wash club plans."));

        String account = "100200300";
        accepted.put(account, new HashSet<>());
        Map<String, String> in = new LinkedHashMap<>();
        Map<String, Integer> done = new LinkedHashMap<>();
        for (String id : new String[]{"OFR-COFFEE", "OFR-HOTDOG", "OFR-F02", "OFR-F03"}) {
            in.put(id, "OPTIN");
        }
        done.put("OFR-COFFEE", 3);
        done.put("OFR-HOTDOG", 2);
        done.put("OFR-F02", 1);
        done.put("OFR-F03", 0);
        optIns.put(account, in);
        progress.put(account, done);
    }

    private void site(String id, String name, double lat, double lng, double regular) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lng);
        o.addProperty("regularPrice", regular);
        sites.put(id, o);
    }

    private void category(String id, String name, String jsonUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        if (jsonUrl != null) {
            o.addProperty("jsonURL", jsonUrl);
        }
        categories.add(o);
    }

    private JsonObject offer(String id, String name, String category, String rewardType, double amount, String unit,
            String retailer, String... siteIds) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("offerUdk", id);
        o.addProperty("name", name);
        JsonArray cats = new JsonArray();
        cats.add(category);
        o.add("offerCategories", cats);
        o.addProperty("rewardType", rewardType);
        o.addProperty("rewardAmount", amount);
        o.addProperty("unitType", unit);
        o.addProperty("retailerId", retailer);
        JsonArray at = new JsonArray();
        for (String site : siteIds) {
            at.add(site);
        }
        o.add("siteIds", at);
        o.addProperty("expirationDate", "2099-12-31");
        offers.put(id, o);
        return o;
    }

    /** name, required units, reward units, reward type */
    private static JsonArray products(String[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("name", p[0]);
        o.addProperty("requiredunits", p[1]);
        o.addProperty("rewardunits", p[2]);
        o.addProperty("rewardtype", p[3]);
        JsonArray list = new JsonArray();
        list.add(o);
        return list;
    }

    /** Units an offer asks for before its reward is earned: the first product's required units. */
    private static int required(JsonObject offer) {
        return offer.has("products") ? Integer.parseInt(offer.getAsJsonArray("products").get(0).getAsJsonObject().get("requiredunits").getAsString()) : 1;
    }

    // ---- filters ----

    /** The box of the query (min/max latitude and longitude), or null when none was sent. */
    private static double[] box(BackendServer.Call call) {
        try {
            return new double[]{Double.parseDouble(call.query.get("minLatitude")), Double.parseDouble(call.query.get("maxLatitude")),
                    Double.parseDouble(call.query.get("minLongitude")), Double.parseDouble(call.query.get("maxLongitude"))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean inBox(JsonObject site, double[] box) {
        double lat = site.get("latitude").getAsDouble();
        double lng = site.get("longitude").getAsDouble();
        return lat >= box[0] && lat <= box[1] && lng >= box[2] && lng <= box[3];
    }

    /** The offer's first site that passes the site and box filters, or null. */
    private JsonObject siteOf(JsonObject offer, String siteId, double[] box) {
        for (JsonElement e : offer.getAsJsonArray("siteIds")) {
            JsonObject site = sites.get(e.getAsString());
            if ((siteId == null || siteId.isEmpty() || site.get("id").getAsString().equals(siteId)) && (box == null || inBox(site, box))) {
                return site;
            }
        }
        return null;
    }

    /** The offer as a member sees it: opt-in state, progress and requirement states. */
    private JsonObject forMember(JsonObject offer, String account, JsonObject site) {
        JsonObject o = offer.deepCopy();
        String id = offer.get("id").getAsString();
        if (account != null && optIns.containsKey(account)) {
            o.addProperty("optInStatus", optIns.get(account).getOrDefault(id, "NOTOPTIN"));
            JsonObject p = new JsonObject();
            p.addProperty("current", progress.get(account).getOrDefault(id, 0));
            p.addProperty("required", required(offer));
            o.add("progress", p);
            if (offer.has("requirementTypes")) {
                JsonObject requirements = new JsonObject();
                for (JsonElement r : offer.getAsJsonArray("requirementTypes")) {
                    boolean met = "RetailerRules".equals(r.getAsString())
                            && accepted.get(account).contains(offer.get("retailerId").getAsString());
                    requirements.addProperty(r.getAsString(), met ? "YES" : "NO");
                }
                o.add("requirements", requirements);
            }
        }
        o.remove("requirementTypes");
        if (site != null) {
            JsonObject location = new JsonObject();
            location.addProperty("id", site.get("id").getAsString());
            location.addProperty("name", site.get("name").getAsString());
            o.add("location", location);
        }
        return o;
    }

    /** One page of offers: pageNumber/pageSize when sent, else all. */
    private static JsonObject page(BackendServer.Call call, List<JsonObject> found) {
        int size = found.size();
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(call.query.get("pageNumber")));
            size = Math.max(1, Integer.parseInt(call.query.get("pageSize")));
        } catch (RuntimeException e) {
            // no paging asked for
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            list.add(found.get(i));
        }
        JsonObject answer = BackendServer.success();
        answer.add("offers", list);
        answer.addProperty("pageNumber", page);
        answer.addProperty("totalRecords", found.size());
        answer.addProperty("moreRecordsAvailable", page * size < found.size());
        return answer;
    }

    private String knownAccount(String account) {
        return account != null && optIns.containsKey(account) ? account : null;
    }

    // ---- routes ----

    private JsonObject categories(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonArray list = new JsonArray();
        categories.forEach(c -> list.add(c.deepCopy()));
        JsonObject answer = BackendServer.success();
        answer.add("categories", list);
        return answer;
    }

    /** Offers by categoryIds (comma separated), siteId and box, for the accountNumber given. */
    private JsonObject offers(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        String account = knownAccount(call.query.get("accountNumber"));
        String categoryIds = call.query.getOrDefault("categoryIds", "");
        Set<String> wanted = new HashSet<>(Arrays.asList(categoryIds.split(",")));
        String siteId = call.query.get("siteId");
        double[] box = box(call);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject offer : offers.values()) {
            if (!categoryIds.isEmpty() && !wanted.contains(offer.getAsJsonArray("offerCategories").get(0).getAsString())) {
                continue;
            }
            JsonObject site = siteOf(offer, siteId, box);
            if (site != null) {
                found.add(forMember(offer, account, site));
            }
        }
        return page(call, found);
    }

    /** The offers of the program's retailers, for the accountNumber given. */
    private JsonObject retailerOffers(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        String account = knownAccount(call.query.get("accountNumber"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject offer : offers.values()) {
            if (!offer.get("offerCategories").getAsJsonArray().get(0).getAsString().equals("FUEL")) {
                found.add(forMember(offer, account, siteOf(offer, null, null)));
            }
        }
        return page(call, found);
    }

    private JsonObject offerDetails(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject offer = offers.get(vars[0]);
        if (offer == null) {
            return BackendServer.error("5001", "No such offer: " + vars[0]);
        }
        String siteId = call.query.get("siteId");
        JsonObject site = siteOf(offer, siteId, null);
        JsonObject answer = BackendServer.success();
        for (Map.Entry<String, JsonElement> e : forMember(offer, knownAccount(call.query.get("accountNumber")), site != null ? site : siteOf(offer, null, null)).entrySet()) {
            answer.add(e.getKey(), e.getValue());
        }
        return answer;
    }

    /** body {offerOptStatus: OPTIN | OPTOUT}; an opt-in needs every requirement met. */
    private synchronized JsonObject optIn(BackendServer.Call call, String[] vars) {
        String account = s.memberOf(call);
        if (account == null || !account.equals(vars[0]) || knownAccount(account) == null) {
            return BackendServer.invalidToken();
        }
        JsonObject offer = offers.get(vars[1]);
        if (offer == null) {
            return BackendServer.error("5001", "No such offer: " + vars[1]);
        }
        JsonObject body = call.json();
        String status = body.has("offerOptStatus") ? body.get("offerOptStatus").getAsString() : "";
        if (!status.equals("OPTIN") && !status.equals("OPTOUT")) {
            return BackendServer.error("5002", "offerOptStatus must be OPTIN or OPTOUT");
        }
        if (status.equals("OPTIN")) {
            JsonObject seen = forMember(offer, account, null);
            if (seen.has("requirements")) {
                for (Map.Entry<String, JsonElement> r : seen.getAsJsonObject("requirements").entrySet()) {
                    if ("NO".equals(r.getValue().getAsString())) {
                        return BackendServer.error("5003", "Offer requirement not met: " + r.getKey());
                    }
                }
            }
            progress.get(account).putIfAbsent(vars[1], 0);
        }
        optIns.get(account).put(vars[1], status);
        JsonObject answer = BackendServer.success();
        answer.addProperty("offerId", vars[1]);
        answer.addProperty("offerOptStatus", status);
        return answer;
    }

    /**
     * Combined auth. The member's opted-in offers: earnFlag=N those still in progress, earnFlag=Y
     * those earned (limited to offers usable at a site in the box, when one is sent).
     */
    private JsonObject rewardsInProgress(BackendServer.Call call, String[] vars) {
        String account = s.memberOf(call);
        if (account == null || !account.equals(vars[0]) || knownAccount(account) == null || !s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        boolean earned = "Y".equals(call.query.get("earnFlag"));
        double[] box = box(call);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> e : optIns.get(account).entrySet()) {
            JsonObject offer = offers.get(e.getKey());
            if (!"OPTIN".equals(e.getValue()) || (progress.get(account).getOrDefault(e.getKey(), 0) >= required(offer)) != earned) {
                continue;
            }
            JsonObject site = siteOf(offer, null, box);
            if (!earned || box == null || site != null) {
                JsonObject o = forMember(offer, account, site);
                o.addProperty("offerId", e.getKey());
                list.add(o);
            }
        }
        JsonObject answer = BackendServer.success();
        answer.add("offerRewardDetails", list);
        return answer;
    }

    /** Sites in the box with their regular price and the member's price after earned fuel offers. */
    private JsonObject personalPrice(BackendServer.Call call, String[] vars) {
        String account = s.memberOf(call);
        if (account == null || !account.equals(vars[0]) || knownAccount(account) == null) {
            return BackendServer.invalidToken();
        }
        double[] box = box(call);
        if (box == null) {
            return BackendServer.error("400", "A location box is required");
        }
        JsonArray list = new JsonArray();
        for (JsonObject site : sites.values()) {
            if (!inBox(site, box)) {
                continue;
            }
            double discount = 0;
            for (Map.Entry<String, Integer> p : progress.get(account).entrySet()) {
                JsonObject offer = offers.get(p.getKey());
                if ("CPG".equals(offer.get("rewardType").getAsString()) && p.getValue() >= required(offer)
                        && "OPTIN".equals(optIns.get(account).get(p.getKey())) && siteOf(offer, site.get("id").getAsString(), null) != null) {
                    discount += offer.get("rewardAmount").getAsDouble();
                }
            }
            JsonObject o = site.deepCopy();
            double regular = site.get("regularPrice").getAsDouble();
            o.addProperty("discount", Math.round(discount * 1000) / 1000.0);
            o.addProperty("personalPrice", Math.round((regular - discount) * 1000) / 1000.0);
            list.add(o);
        }
        JsonObject answer = BackendServer.success();
        answer.add("sites", list);
        return answer;
    }

    private JsonObject rules(BackendServer.Call call, String[] vars) {
        String account = s.memberOf(call);
        if (account == null || !account.equals(vars[0]) || knownAccount(account) == null) {
            return BackendServer.invalidToken();
        }
        List<String> text = rules.get(vars[1]);
        if (text == null) {
            return BackendServer.error("5004", "No rules for retailer " + vars[1]);
        }
        JsonObject answer = BackendServer.success();
        answer.addProperty("retailerId", vars[1]);
        answer.addProperty("rulesText", String.join(" ", text));
        answer.addProperty("accepted", accepted.get(account).contains(vars[1]));
        return answer;
    }

    /** body {accepted: true|false}: records the member's acceptance of the retailer's rules. */
    private synchronized JsonObject acceptRules(BackendServer.Call call, String[] vars) {
        String account = s.memberOf(call);
        if (account == null || !account.equals(vars[0]) || knownAccount(account) == null) {
            return BackendServer.invalidToken();
        }
        if (!rules.containsKey(vars[1])) {
            return BackendServer.error("5004", "No rules for retailer " + vars[1]);
        }
        JsonObject body = call.json();
        if (!body.has("accepted")) {
            return BackendServer.error("400", "accepted is required");
        }
        if (Boolean.parseBoolean(body.get("accepted").getAsString())) {
            accepted.get(account).add(vars[1]);
        } else {
            accepted.get(account).remove(vars[1]);
        }
        JsonObject answer = BackendServer.success();
        answer.addProperty("retailerId", vars[1]);
        answer.addProperty("accepted", accepted.get(account).contains(vars[1]));
        return answer;
    }

    /** A public feed, no auth: "featured" lists the featured offers. */
    private JsonObject feed(BackendServer.Call call, String[] vars) {
        if (!"featured".equals(vars[0])) {
            return BackendServer.error("404", "No such feed: " + vars[0]);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject offer : offers.values()) {
            if (offer.has("featured")) {
                found.add(forMember(offer, null, siteOf(offer, null, null)));
            }
        }
        return page(call, found);
    }
}
