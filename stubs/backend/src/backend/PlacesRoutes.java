package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backend stand-in: places and cards. Locations inside the box the app sends (GET locations,
 * optionally only those of one offer), retailers within a radius of a point and their details
 * (card number ranges), and the member's retailer cards: loyalty cards linked and unlinked by
 * card number (the retailer is found by the card's range), the fuel-rewards card linked and
 * unlinked, fuel-rewards card orders, and a newly generated ACH card. Cards are kept in the
 * member's card list that GET members/{acct}/cards lists (PaymentRoutes).
 */
final class PlacesRoutes {
    /** The fuel-rewards retailer: its card is linked through the gateway's cardlink. */
    static final String FR_RETAILER = "10001";
    private final BackendServer s;
    final Map<String, JsonObject> retailers = new LinkedHashMap<>();
    final List<JsonObject> locations = new ArrayList<>();
    /** account -> fuel-rewards card orders */
    final Map<String, List<JsonObject>> orders = new LinkedHashMap<>();
    /** cards of members, when no PaymentRoutes keeps them */
    private final Map<String, List<JsonObject>> ownCards = new LinkedHashMap<>();
    private int nextOrder = 1;
    private int nextAch = 1;

    PlacesRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        retailer("1000", "Coremark Rewards", 33.7490, -84.3880, -1, -1, "6035700000000000", "6035709999999999");
        retailer(FR_RETAILER, "Fuel Rewards", 33.7600, -84.3900, -1, -1, "7076660000000000", "7076669999999999");
        retailer("2001", "Peach Grocers", 33.7812, -84.3830, -1, -1, "6011220000000000", "6011229999999999");
        retailer("2002", "Midtown Pharmacy", 33.7850, -84.3840, 0, 6, "601100", "601199");
        retailer("2003", "Coastal Hardware", 32.0809, -81.0912, -1, -1, "6012000000000000", "6012009999999999");
        // the program's sites (with the offers usable there, as the offer routes have them) and stores of retailers
        location("S12", "Coremark #12 Peachtree", "1000", "231 Peachtree St NE", "Atlanta", "30303", 33.7700, -84.3870, "OFR-COFFEE", "OFR-HOTDOG", "OFR-WASH");
        location("S7", "Coremark #7 Midtown", "1000", "1000 Spring St NW", "Atlanta", "30309", 33.7840, -84.3830, "OFR-COFFEE", "OFR-PIZZA", "OFR-F01");
        location("S31", "Coremark #31 Decatur", "1000", "101 E Court Sq", "Decatur", "30030", 33.7748, -84.2963, "OFR-HOTDOG", "OFR-SNACK", "OFR-WASH", "OFR-F02");
        location("S88", "Coremark #88 Savannah", "1000", "2 E Bay St", "Savannah", "31401", 32.0809, -81.0912, "OFR-SNACK", "OFR-F03");
        location("L2", "Peach Grocers Midtown", "2001", "950 W Peachtree St NW", "Atlanta", "30309", 33.7812, -84.3830);
        location("L3", "Midtown Pharmacy", "2002", "1050 Spring St NW", "Atlanta", "30309", 33.7850, -84.3840);
        location("L5", "Marietta Fuel", FR_RETAILER, "50 N Park Sq", "Marietta", "30060", 33.9526, -84.5499);
        addCard("100200300", card("loyalty", "6035700012345678", "1000"));

        s.route("GET", "locations", this::locations);
        s.route("GET", "retailers/programid/{}/radius/{}/retailertype/{}/displayinsupportlist/{}/supportscardlinking/{}/supportscardregistration/{}/latitude/{}/longitude/{}", this::retailers);
        s.route("GET", "retailer/programid/{}/retailerid/{}", this::retailerDetails);
        s.route("POST", "members/{}/retailers/{}/cards", this::loyaltyCards);
        s.route("POST", "members/cardlink", this::link);
        s.route("POST", "members/cardunlink", this::unlink);
        s.route("PUT", "cardlink", this::frCardLink);
        s.route("PUT", "cardfulfillment", this::orderFrCard);
        s.route("GET", "members/{}/achcard", this::generateAchCard);
    }

    // ---- seed ----

    private void retailer(String id, String name, double lat, double lng, int parseStart, int parseLength, String begin, String end) {
        JsonObject r = new JsonObject();
        r.addProperty("retailerId", id);
        r.addProperty("retailerName", name);
        r.addProperty("supportsCardLinking", "true");
        r.addProperty("latitude", lat);
        r.addProperty("longitude", lng);
        if (parseStart >= 0) {
            r.addProperty("cardParseStartDigit", String.valueOf(parseStart));
            r.addProperty("cardParseLength", String.valueOf(parseLength));
        }
        JsonArray ranges = new JsonArray();
        JsonObject range = new JsonObject();
        range.addProperty("rangeBegin", begin);
        range.addProperty("rangeEnd", end);
        ranges.add(range);
        r.add("cardRanges", ranges);
        retailers.put(id, r);
    }

    private void location(String id, String name, String retailerId, String street, String city, String zip, double lat, double lng, String... offers) {
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("udk", id);
        l.addProperty("name", name);
        l.addProperty("retailerId", retailerId);
        JsonObject address = new JsonObject();
        address.addProperty("street1", street);
        address.addProperty("city", city);
        address.addProperty("stateCode", "GA");
        address.addProperty("zipCode", zip);
        l.add("address", address);
        l.addProperty("latitude", lat);
        l.addProperty("longitude", lng);
        JsonArray offerIds = new JsonArray();
        for (String o : offers) {
            offerIds.add(o);
        }
        l.add("offerIds", offerIds);
        locations.add(l);
    }

    // ---- helpers ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Double number(String text) {
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The member's card list (the one GET members/{acct}/cards lists), and the lock that guards it. */
    private List<JsonObject> cardsOf(String account) {
        PaymentRoutes payments = PaymentRoutes.of(s);
        if (payments != null && !ownCards.isEmpty()) {
            // cards seeded before the payment routes were made join their list
            ownCards.forEach((k, v) -> payments.cards.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
            ownCards.clear();
        }
        Map<String, List<JsonObject>> all = payments != null ? payments.cards : ownCards;
        return all.computeIfAbsent(account, k -> new ArrayList<>());
    }

    private Object cardLock() {
        PaymentRoutes payments = PaymentRoutes.of(s);
        return payments != null ? payments : this;
    }

    private void addCard(String account, JsonObject card) {
        synchronized (cardLock()) {
            cardsOf(account).add(card);
        }
    }

    private JsonObject card(String type, String number, String retailerId) {
        JsonObject c = new JsonObject();
        c.addProperty("cardType", type);
        c.addProperty("cardNumber", number);
        c.addProperty("lastFour", number.substring(number.length() - 4));
        c.addProperty("retailerId", retailerId);
        JsonObject r = retailers.get(retailerId);
        c.addProperty("retailerName", r != null ? str(r, "retailerName") : "");
        c.add("enrollmentStatus", new JsonObject());
        return c;
    }

    /** The retailers whose card ranges hold the number (the app's CardRangeMatcher rule). */
    List<String> retailersOfCard(String number) {
        List<String> found = new ArrayList<>();
        for (JsonObject r : retailers.values()) {
            String digits = number;
            if (r.has("cardParseStartDigit")) {
                int start = Integer.parseInt(str(r, "cardParseStartDigit"));
                int end = start + Integer.parseInt(str(r, "cardParseLength"));
                if (end < number.length()) {
                    digits = number.substring(start, end);
                }
            }
            long value = Long.parseLong(digits);
            for (JsonElement e : r.getAsJsonArray("cardRanges")) {
                JsonObject range = e.getAsJsonObject();
                if (value >= Long.parseLong(str(range, "rangeBegin")) && value <= Long.parseLong(str(range, "rangeEnd"))) {
                    found.add(str(r, "retailerId"));
                    break;
                }
            }
        }
        return found;
    }

    /** The card with this number linked to anybody, or null. */
    private String holderOf(String number) {
        synchronized (cardLock()) {
            for (String account : s.members.keySet()) {
                for (JsonObject c : cardsOf(account)) {
                    if (number.equals(str(c, "cardNumber"))) {
                        return account;
                    }
                }
            }
        }
        return null;
    }

    private BackendServer.Member member(String account) {
        return account == null ? null : s.members.get(account);
    }

    private static boolean isCardNumber(String number) {
        return number.matches("[0-9]{8,19}");
    }

    // ---- routes ----

    /**
     * locations (API token): accountNumber of a member, the box minLatitude..maxLatitude,
     * minLongitude..maxLongitude, the point latitude/longitude the distances are measured from,
     * optionally offerId and paging. Nearest first.
     */
    private JsonObject locations(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        if (member(call.query.get("accountNumber")) == null) {
            return BackendServer.error("2001", "Unknown account.");
        }
        Double minLat = number(call.query.get("minLatitude"));
        Double maxLat = number(call.query.get("maxLatitude"));
        Double minLng = number(call.query.get("minLongitude"));
        Double maxLng = number(call.query.get("maxLongitude"));
        Double lat = number(call.query.get("latitude"));
        Double lng = number(call.query.get("longitude"));
        if (minLat == null || maxLat == null || minLng == null || maxLng == null || lat == null || lng == null) {
            return BackendServer.error("2002", "A search box and a point are required.");
        }
        String offerId = call.query.getOrDefault("offerId", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject l : locations) {
            double la = l.get("latitude").getAsDouble();
            double lo = l.get("longitude").getAsDouble();
            if (la < minLat || la > maxLat || lo < minLng || lo > maxLng) {
                continue;
            }
            if (!offerId.isEmpty() && !l.getAsJsonArray("offerIds").contains(new com.google.gson.JsonPrimitive(offerId))) {
                continue;
            }
            JsonObject copy = l.deepCopy();
            copy.addProperty("distance", String.format(Locale.ROOT, "%.1f", distanceKm(lat, lng, la, lo)));
            found.add(copy);
        }
        found.sort(Comparator.comparingDouble(o -> Double.parseDouble(str(o, "distance"))));
        int size = found.size();
        int pageSize = number(call.query.get("pageSize")) != null ? number(call.query.get("pageSize")).intValue() : size;
        int page = number(call.query.get("pageNumber")) != null ? number(call.query.get("pageNumber")).intValue() : 1;
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (page - 1) * pageSize); i < Math.min(size, page * pageSize); i++) {
            list.add(found.get(i));
        }
        JsonObject answer = BackendServer.success();
        answer.add("locations", list);
        answer.addProperty("moreRecordsAvailable", page * pageSize < size ? "Y" : "N");
        return answer;
    }

    /** retailers/.../radius/{km}/.../supportscardlinking/{true|both}/.../latitude/{}/longitude/{} (API token). */
    private JsonObject retailers(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        Double radius = number(vars[1]);
        Double lat = number(vars[6]);
        Double lng = number(vars[7]);
        if (radius == null || lat == null || lng == null) {
            return BackendServer.error("2002", "A radius and a point are required.");
        }
        boolean linkingOnly = "true".equalsIgnoreCase(vars[4]);
        JsonArray list = new JsonArray();
        for (JsonObject r : retailers.values()) {
            if (linkingOnly && !"true".equals(str(r, "supportsCardLinking"))) {
                continue;
            }
            if (distanceKm(lat, lng, r.get("latitude").getAsDouble(), r.get("longitude").getAsDouble()) <= radius) {
                JsonObject item = new JsonObject();
                item.addProperty("retailerId", str(r, "retailerId"));
                item.addProperty("retailerName", str(r, "retailerName"));
                list.add(item);
            }
        }
        JsonObject answer = BackendServer.success();
        answer.add("retailers", list);
        return answer;
    }

    /** retailer/programid/{}/retailerid/{id} (API token): the retailer with its card ranges. */
    private JsonObject retailerDetails(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject r = retailers.get(vars[1]);
        if (r == null) {
            return BackendServer.error("2003", "No such retailer: " + vars[1]);
        }
        JsonObject answer = BackendServer.success();
        for (Map.Entry<String, JsonElement> e : r.entrySet()) {
            answer.add(e.getKey(), e.getValue().deepCopy());
        }
        return answer;
    }

    /** members/{acct}/retailers/{retailerId}/cards (member token): the member's cards of that retailer. */
    private JsonObject loyaltyCards(BackendServer.Call call, String[] vars) {
        if (!vars[0].equals(s.memberOf(call))) {
            return BackendServer.invalidToken();
        }
        JsonArray list = new JsonArray();
        synchronized (cardLock()) {
            for (JsonObject c : cardsOf(vars[0])) {
                if (vars[1].equals(str(c, "retailerId")) && "loyalty".equals(str(c, "cardType"))) {
                    list.add(c.deepCopy());
                }
            }
        }
        JsonObject answer = BackendServer.success();
        answer.add("retailerCards", list);
        return answer;
    }

    /**
     * members/cardlink (API token): {cardNumber, zipCode, lastName, pin, accountNumber[, retailerId]}.
     * The retailer is the one whose range holds the number (retailerId chooses when several do);
     * the last name, when given, must be the member's; the card must not be linked already.
     */
    private JsonObject link(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        String account = str(body, "accountNumber");
        BackendServer.Member m = member(account);
        if (m == null) {
            return BackendServer.error("2001", "Unknown account.");
        }
        String number = str(body, "cardNumber").replaceAll("[ -]", "");
        if (!isCardNumber(number)) {
            return BackendServer.error("2004", "The card number is not valid.");
        }
        String zip = str(body, "zipCode");
        if (!zip.isEmpty() && !zip.matches("[0-9]{5}")) {
            return BackendServer.error("2005", "The zip code is not valid.");
        }
        String lastName = str(body, "lastName");
        if (!lastName.isEmpty() && !lastName.equalsIgnoreCase(m.profile.get("lastName").getAsString())) {
            return BackendServer.error("2006", "The last name does not match the card holder.");
        }
        List<String> candidates = retailersOfCard(number);
        candidates.remove(FR_RETAILER);
        String retailerId = str(body, "retailerId");
        if (candidates.isEmpty() || (!retailerId.isEmpty() && !candidates.contains(retailerId))) {
            return BackendServer.error("2007", "This card can't be linked.");
        }
        if (retailerId.isEmpty()) {
            if (candidates.size() > 1) {
                return BackendServer.error("2008", "Choose the store that issued this card.");
            }
            retailerId = candidates.get(0);
        }
        synchronized (cardLock()) {
            if (holderOf(number) != null) {
                return BackendServer.error("2009", "This card is linked already.");
            }
            JsonObject c = card("loyalty", number, retailerId);
            addCard(account, c);
            JsonObject answer = BackendServer.success();
            answer.add("card", c.deepCopy());
            return answer;
        }
    }

    /** members/cardunlink (API token): {accountNumber, cardNumber} of a loyalty card the member linked. */
    private JsonObject unlink(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        String account = str(body, "accountNumber");
        if (member(account) == null) {
            return BackendServer.error("2001", "Unknown account.");
        }
        synchronized (cardLock()) {
            if (cardsOf(account).removeIf(c -> "loyalty".equals(str(c, "cardType")) && str(c, "cardNumber").equals(str(body, "cardNumber")))) {
                return BackendServer.success();
            }
        }
        return BackendServer.error("2010", "No such linked card.");
    }

    /**
     * cardlink (gateway, API token): links the member's fuel-rewards card
     * ({cardNumber, zipCode, lastName, pin, accountNumber}) or, with linkAction "unlink", unlinks
     * it ({accountNumber, cardNumber}). Answers linkResult linked / unlinked.
     */
    private JsonObject frCardLink(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        String account = str(body, "accountNumber");
        BackendServer.Member m = member(account);
        if (m == null) {
            return failed("2001", "Unknown account.");
        }
        String number = str(body, "cardNumber").replaceAll("[ -]", "");
        synchronized (cardLock()) {
            if ("unlink".equalsIgnoreCase(str(body, "linkAction"))) {
                if (cardsOf(account).removeIf(c -> FR_RETAILER.equals(str(c, "retailerId")) && str(c, "cardNumber").equals(number))) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("linkResult", "unlinked");
                    return answer;
                }
                return failed("2010", "No such linked card.");
            }
            if (!isCardNumber(number) || !retailersOfCard(number).contains(FR_RETAILER)) {
                return failed("2011", "This is not a Fuel Rewards card.");
            }
            String lastName = str(body, "lastName");
            if (!lastName.isEmpty() && !lastName.equalsIgnoreCase(m.profile.get("lastName").getAsString())) {
                return failed("2006", "The last name does not match the card holder.");
            }
            for (JsonObject c : cardsOf(account)) {
                if (FR_RETAILER.equals(str(c, "retailerId"))) {
                    return failed("2012", "A Fuel Rewards card is linked already.");
                }
            }
            if (holderOf(number) != null) {
                return failed("2009", "This card is linked already.");
            }
            addCard(account, card("loyalty", number, FR_RETAILER));
            orders.remove(account);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("linkResult", "linked");
        return answer;
    }

    private static JsonObject failed(String code, String message) {
        JsonObject answer = BackendServer.error(code, message);
        answer.addProperty("linkResult", "failed");
        return answer;
    }

    /**
     * cardfulfillment (gateway, API token): a fuel-rewards card sent to the address given
     * ({street1, street2, city, stateCode, zipCode, accountNumber, cardQuantity, addressType}).
     * A member with a fuel-rewards card, or one already ordered, can't order another.
     */
    private JsonObject orderFrCard(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        String account = str(body, "accountNumber");
        if (member(account) == null) {
            return BackendServer.error("2001", "Unknown account.");
        }
        if (str(body, "street1").trim().isEmpty() || str(body, "city").trim().isEmpty()
                || !str(body, "stateCode").matches("[A-Za-z]{2}") || !str(body, "zipCode").matches("[0-9]{5}")) {
            return BackendServer.error("2013", "A complete shipping address is required.");
        }
        if (!"1".equals(str(body, "cardQuantity"))) {
            return BackendServer.error("2014", "One card can be ordered.");
        }
        synchronized (cardLock()) {
            for (JsonObject c : cardsOf(account)) {
                if (FR_RETAILER.equals(str(c, "retailerId"))) {
                    return BackendServer.error("2012", "A Fuel Rewards card is linked already.");
                }
            }
            if (!orders.getOrDefault(account, new ArrayList<>()).isEmpty()) {
                return BackendServer.error("2015", "A Fuel Rewards card is on its way already.");
            }
            JsonObject order = body.deepCopy();
            order.addProperty("orderId", "FR" + (1000 + nextOrder++));
            orders.computeIfAbsent(account, k -> new ArrayList<>()).add(order);
            JsonObject answer = new JsonObject();
            answer.addProperty("Card Order Status", "Successful order");
            answer.addProperty("orderId", str(order, "orderId"));
            return answer;
        }
    }

    /** members/{acct}/achcard (API token): a new ACH card for the member, replacing the one before. */
    private JsonObject generateAchCard(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        if (member(vars[0]) == null) {
            return BackendServer.error("2001", "Unknown account.");
        }
        JsonObject c;
        synchronized (cardLock()) {
            cardsOf(vars[0]).removeIf(x -> "ACH".equalsIgnoreCase(str(x, "cardType")));
            c = card("ACH", String.format(Locale.ROOT, "60357100%08d", 50000 + nextAch++), "7900");
            c.getAsJsonObject("enrollmentStatus").addProperty("Zipline", "ENROLLED");
            cardsOf(vars[0]).add(c);
        }
        JsonObject answer = BackendServer.success();
        answer.add("card", c.deepCopy());
        return answer;
    }
}
