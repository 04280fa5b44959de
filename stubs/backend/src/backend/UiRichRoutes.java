package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Backend stand-in: the image host (GET {env}/images/{name}.png, where the app's CDN names are
 * "{name}-{density}.png") serving PNGs drawn from a seeded catalogue (unknown names: 404), and the
 * places search of the ui-rich map page (GET uirich/places?bounds=neLat:neLng:swLat:swLng, the
 * app's visible-region format; without bounds all places), over seeded places, and the stamp card
 * of the progress, punch-card and web pages (GET uirich/card, with the link to its terms). Both are public store data: no token is asked for (the app fetches them
 * with GetJsonFromUrl, which sends none).
 */
final class UiRichRoutes {
    static final String[] ENVIRONMENTS = {"prod", "staging", "uat", "ci", "generic", "override"};
    private final BackendServer s;
    /** image name -> {width, height, colour}; a trailing "_n" (punch number) is matched by the name before it */
    final Map<String, int[]> images = new LinkedHashMap<>();
    /** seeded places: name, latitude, longitude */
    final Object[][] places = {
        {"Peachtree Center", 33.7596, -84.3877},
        {"Midtown Market", 33.7812, -84.3830},
        {"Decatur Square", 33.7748, -84.2963},
        {"Marietta Plaza", 33.9526, -84.5499},
    };

    UiRichRoutes(BackendServer server) {
        this.s = server;
        images.put("uirich_logo", new int[] {160, 80, 0x1565C0});
        images.put("uirich_photo", new int[] {200, 120, 0x2E7D32});
        images.put("uirich_pin", new int[] {24, 36, 0xD32F2F});
        images.put("uirich_pin_selected", new int[] {32, 48, 0xFF8F00});
        images.put("uirich_punch", new int[] {48, 48, 0xE0E0E0});
        images.put("uirich_punched", new int[] {48, 48, 0x00897B});
    }

    void register() {
        for (String env : ENVIRONMENTS) {
            s.context("/" + env + "/images/", this::image);
        }
        s.route("GET", "uirich/places", this::places);
        s.route("GET", "uirich/card", this::card);
    }

    /** The seeded stamp card: stamps it holds and stamps collected. */
    int cardPunches = 12;
    int cardPunched = 5;
    /** The page with the card's terms, shown in the web page's bound view. */
    String cardTermsUrl = "https://www.example.com/stamp-card/terms";

    private JsonObject card(BackendServer.Call call, String[] vars) {
        JsonObject answer = BackendServer.success();
        answer.addProperty("punches", cardPunches);
        answer.addProperty("punched", Math.min(cardPunched, cardPunches));
        answer.addProperty("termsUrl", cardTermsUrl);
        return answer;
    }

    /** The image's catalogue entry: "uirich_logo-xhdpi.png" -> uirich_logo, "uirich_punch_3-mdpi.png" -> uirich_punch. */
    int[] lookup(String file) {
        String name = file.replaceAll("\\.png$", "").replaceAll("-(l|m|h|xh|xxh|xxxh)dpi$", "");
        int[] spec = images.get(name);
        if (spec == null && name.matches(".*_\\d+")) {
            spec = images.get(name.substring(0, name.lastIndexOf('_')));
        }
        return spec;
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        s.requests.add(exchange.getRequestMethod() + " " + path);
        int[] spec = "GET".equals(exchange.getRequestMethod()) ? lookup(path.substring(path.lastIndexOf('/') + 1)) : null;
        byte[] body;
        int status;
        if (spec == null) {
            status = 404;
            body = BackendServer.error("404", "No such image").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            BufferedImage image = new BufferedImage(spec[0], spec[1], BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(spec[2]));
            g.fillRect(0, 0, spec[0], spec[1]);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            status = 200;
            body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The seeded places inside the bounds "neLat:neLng:swLat:swLng" (all without bounds); bad bounds: 400. */
    private JsonObject places(BackendServer.Call call, String[] vars) {
        double north = 90, east = 180, south = -90, west = -180;
        String bounds = call.query.get("bounds");
        if (bounds != null && !bounds.isEmpty()) {
            String[] p = bounds.split(":");
            try {
                north = Double.parseDouble(p[0]);
                east = Double.parseDouble(p[1]);
                south = Double.parseDouble(p[2]);
                west = Double.parseDouble(p[3]);
            } catch (RuntimeException e) {
                return BackendServer.error("400", "Bad bounds: " + bounds);
            }
        }
        JsonArray list = new JsonArray();
        for (Object[] place : places) {
            double lat = (Double) place[1];
            double lng = (Double) place[2];
            if (lat <= north && lat >= south && lng <= east && lng >= west) {
                JsonObject o = new JsonObject();
                o.addProperty("name", (String) place[0]);
                o.addProperty("latitude", String.valueOf(lat));
                o.addProperty("longitude", String.valueOf(lng));
                list.add(o);
            }
        }
        JsonObject answer = BackendServer.success();
        answer.add("places", list);
        answer.addProperty("count", list.size());
        return answer;
    }
}
