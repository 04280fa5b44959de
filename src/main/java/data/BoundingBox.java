package data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A latitude/longitude box for location searches.
 */
public class BoundingBox {

    /**
     * Mean earth radius in metres.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private final double minLatitude;
    private final double maxLatitude;
    private final double minLongitude;
    private final double maxLongitude;

    private BoundingBox(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    /**
     * The box that holds the circle of radius around center. Near a pole, or where the circle
     * crosses the 180th meridian, the longitudes are not clamped or wrapped.
     */
    public static BoundingBox fromRadius(Location center, Distance radius) {
        double latDelta = Math.toDegrees(radius.toMeters() / EARTH_RADIUS);
        double lonDelta = latDelta / Math.cos(Math.toRadians(center.getLatitude()));
        return new BoundingBox(center.getLatitude() - latDelta, center.getLatitude() + latDelta,
                center.getLongitude() - lonDelta, center.getLongitude() + lonDelta);
    }

    /**
     * The box of the given bounds (the visible map region). The centre is not part of the box.
     */
    public static BoundingBox fromBounds(Location center, LatLngBounds bounds) {
        return new BoundingBox(bounds.southwest.latitude, bounds.northeast.latitude,
                bounds.southwest.longitude, bounds.northeast.longitude);
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }
}
