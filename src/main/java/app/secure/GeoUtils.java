package app.secure;

import android.location.Location;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers: distances, URLs, numbers and durations from content, and field encryption.
 */
public final class GeoUtils {

    private static final Pattern DURATION = Pattern.compile("\\s*([0-9]*\\.?[0-9]+)\\s*([a-zA-Z]*)\\s*");
    private static final SecureRandom RANDOM = new SecureRandom();

    private GeoUtils() {
    }

    /**
     * The distance in metres between two points given in degrees.
     */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * The path with the query params appended, each name and value URL-encoded.
     */
    public static String buildUrl(String path, Map<String, String> query) {
        StringBuilder url = new StringBuilder(path);
        if (query == null) return url.toString();
        char separator = path.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : query.entrySet()) {
            url.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * A whole number from content, such as "2000"; a decimal is cut to its whole part, and a
     * text that is no number gives 0.
     */
    public static int parseInt(String text) {
        try {
            return (int) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A duration in milliseconds, as durationMillis reads it.
     */
    public static int parseMillis(String text) {
        return (int) durationMillis(text);
    }

    /**
     * Reads a duration such as "500", "500ms", "2s", "1.5m", "5min", "1h" or "7d". A bare number is
     * milliseconds. A text that is no duration gives 0.
     */
    static long durationMillis(String text) {
        if (text == null) return 0;
        Matcher m = DURATION.matcher(text);
        if (!m.matches()) return 0;
        double amount = Double.parseDouble(m.group(1));
        switch (m.group(2).toLowerCase()) {
            case "":
            case "ms":
                return (long) amount;
            case "s":
            case "sec":
                return (long) (amount * 1000L);
            case "m":
            case "min":
                return (long) (amount * 60_000L);
            case "h":
                return (long) (amount * 3_600_000L);
            case "d":
                return (long) (amount * 86_400_000L);
            default:
                return 0;
        }
    }

    /**
     * Encrypts a card field with the transaction token: AES-256-GCM under the SHA-256 of the
     * token, a random 12-byte IV and a 128-bit tag. The result is Base64 (no wrap) of the IV
     * followed by the cipher text and tag.
     */
    public static String encrypt(String key, String plain) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // AES-GCM and SHA-256 are always present on Android.
            throw new IllegalStateException(e);
        }
    }
}
