package app.secure;

/**
 * An expiry read from content: the interval (as GeoUtils.durationMillis reads it, e.g. "30m",
 * "1h", "7d") is added to the time of creation, so getTimeMillis is the absolute expiry in epoch
 * milliseconds that DataStore.isExpired compares with now.
 */
public class TimeInterval {

    private final long timeMillis;

    public TimeInterval(String interval) {
        timeMillis = System.currentTimeMillis() + GeoUtils.durationMillis(interval);
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
