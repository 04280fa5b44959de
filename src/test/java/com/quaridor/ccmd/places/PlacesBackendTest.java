package com.quaridor.ccmd.places;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The backend stand-in's places and cards rules, over HTTP (its own port). */
public class PlacesBackendTest {
    private BackendServer server;
    private String token;
    private final HttpClient http = HttpClient.newHttpClient();

    private JsonObject call(String method, String path, String body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path));
        if (token != null) {
            r.header("access_token", token);
        }
        r.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return JsonParser.parseString(http.send(r.build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    private static String error(JsonObject answer) {
        return answer.has("errors") ? answer.getAsJsonArray("errors").get(0).getAsJsonObject().get("errorCode").getAsString() : "none";
    }

    private static List<String> ids(JsonObject answer, String list, String key) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : answer.getAsJsonArray(list)) {
            ids.add(e.getAsJsonObject().get(key).getAsString());
        }
        return ids;
    }

    private JsonObject link(String number, String lastName, String retailerId) throws Exception {
        return call("POST", "/prod/program/v2/coremark/members/cardlink", "{\"accountNumber\":\"100200300\",\"cardNumber\":\"" + number
                + "\",\"lastName\":\"" + lastName + "\",\"zipCode\":\"30303\",\"retailerId\":\"" + retailerId + "\"}");
    }

    @Before
    public void start() throws Exception {
        server = new BackendServer(0, Path.of("src/main/assets"));
        server.start();
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/prod/auth/v2/accesstokens"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((BackendServer.CLIENT_ID + ":" + BackendServer.CLIENT_SECRET).getBytes()))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&bizType=B2C")).build();
        token = JsonParser.parseString(http.send(r, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().get("accessToken").getAsString();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void locationsAreThoseInsideTheBoxAndOfTheOfferAsked() throws Exception {
        String box = "/prod/program/v2/coremark/locations?accountNumber=100200300&minLatitude=33.76&maxLatitude=33.80&minLongitude=-84.40&maxLongitude=-84.29&latitude=33.78&longitude=-84.38";
        assertEquals(List.of("L2", "S7", "L3", "S12", "S31"), ids(call("GET", box, null), "locations", "id"));
        assertEquals(List.of("S12", "S31"), ids(call("GET", box + "&offerId=OFR-HOTDOG", null), "locations", "id"));
        assertEquals("2002", error(call("GET", "/prod/program/v2/coremark/locations?accountNumber=100200300", null)));
        token = "expired";
        assertEquals("105", error(call("GET", box, null)));
    }

    @Test
    public void aStoreCardLinksOnlyToItsHolderOnceAndToOneStore() throws Exception {
        assertEquals("2006", error(link("6011221111222233", "Smith", "")));
        assertEquals("2007", error(link("5999990000000000", "Rivera", "")));
        assertEquals("2008", error(link("6011221111222233", "Rivera", "")));
        assertEquals("none", error(link("6011221111222233", "Rivera", "2002")));
        assertEquals("2009", error(link("6011221111222233", "Rivera", "2001")));
        String unlink = "{\"accountNumber\":\"100200300\",\"cardNumber\":\"6011221111222233\"}";
        assertEquals("none", error(call("POST", "/prod/program/v2/coremark/members/cardunlink", unlink)));
        assertEquals("2010", error(call("POST", "/prod/program/v2/coremark/members/cardunlink", unlink)));
    }

    @Test
    public void oneFuelRewardsCardIsLinkedOrOrderedPerMember() throws Exception {
        String fr = "{\"accountNumber\":\"100200300\",\"cardNumber\":\"%s\",\"lastName\":\"Rivera\"%s}";
        assertEquals("2011", error(call("PUT", "/prod/program/v2/cardlink", String.format(fr, "6035700000000001", ""))));
        String order = "{\"accountNumber\":\"100200300\",\"street1\":\"1 Main St\",\"city\":\"Atlanta\",\"stateCode\":\"%s\",\"zipCode\":\"30303\",\"cardQuantity\":\"1\"}";
        assertEquals("2013", error(call("PUT", "/prod/program/v2/cardfulfillment", String.format(order, "Georgia"))));
        assertEquals("Successful order", call("PUT", "/prod/program/v2/cardfulfillment", String.format(order, "GA")).get("Card Order Status").getAsString());
        assertEquals("2015", error(call("PUT", "/prod/program/v2/cardfulfillment", String.format(order, "GA"))));
        assertEquals("linked", call("PUT", "/prod/program/v2/cardlink", String.format(fr, "7076660000000001", "")).get("linkResult").getAsString());
        assertEquals("2012", error(call("PUT", "/prod/program/v2/cardlink", String.format(fr, "7076660000000002", ""))));
        assertEquals("2012", error(call("PUT", "/prod/program/v2/cardfulfillment", String.format(order, "GA"))));
        assertEquals("unlinked", call("PUT", "/prod/program/v2/cardlink", String.format(fr, "7076660000000001", ",\"linkAction\":\"unlink\"")).get("linkResult").getAsString());
    }
}
