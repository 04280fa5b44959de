/*
 * Robolectric shadows that swap device services for local answers: Play services reports itself
 * available, fused location reads and follows the platform LocationManager shadow, geocoding uses
 * a fixed zip-code table, and barcodes are decoded by zxing.
 */
package com.quaridor.ccmd.places;

import android.content.Context;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-ins, as Robolectric shadows, for the device parts the places-cards jobs use: the Google
 * Play services app (its fused location, fed by the platform location that Robolectric's
 * LocationManager shadow holds), the platform geocoder (zip codes it knows), the camera (the last
 * one opened, so a test can hand it preview frames) and the Play services barcode detector
 * (decoding the frame's luminance with zxing).
 */
public final class DeviceStandIns {
    private DeviceStandIns() {
    }

    /** The Play services app is present. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Always SUCCESS whatever the arguments, where the real check can report Play services
            // missing or outdated.
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** GoogleApiClient.Builder builds a client that connects on the main looper, as the app's service would. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ApiClientBuilder {
        @RealObject
        private GoogleApiClient.Builder real;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            callbacks.add(callback);
            return real;
        }

        @Implementation
        protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
            return real;
        }

        @Implementation
        protected GoogleApiClient build() {
            return new Client(callbacks);
        }
    }

    /** LocationServices.FusedLocationApi: the last location is the newest the platform knows. */
    @Implements(className = "com.google.android.gms.internal.location.zzau", isInAndroidSdk = false)
    public static class FusedLocationApi {
        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            // The client argument is ignored; the newest last-known fix by getTime across all
            // platform providers comes back, or null when no provider has one.
            LocationManager lm = locationManager();
            Location newest = null;
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            }
            return newest;
        }
    }

    /** LocationServices.getFusedLocationProviderClient: updates are the platform's GPS updates. */
    @Implements(LocationServices.class)
    public static class FusedLocationClient {
        static final Map<LocationCallback, LocationListener> listening = new HashMap<>();

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        // The LocationRequest in args[0] is ignored, so updates come from GPS with
                        // no time or distance limit; every other method, Object's own included,
                        // throws UnsupportedOperationException.
                        if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                            LocationCallback callback = (LocationCallback) args[1];
                            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                            listening.put(callback, listener);
                            Looper looper = args[2] != null ? (Looper) args[2] : Looper.getMainLooper();
                            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener, looper);
                            return Tasks.forResult(null);
                        }
                        if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                            LocationListener listener = listening.remove(args[0]);
                            if (listener != null) {
                                locationManager().removeUpdates(listener);
                            }
                            return Tasks.forResult(null);
                        }
                        throw new UnsupportedOperationException(method.getName());
                    });
        }
    }

    /** The platform geocoder: it knows the places of a few zip codes. */
    @Implements(Geocoder.class)
    public static class ZipGeocoder {
        static final Map<String, double[]> ZIP_CODES = new HashMap<>();

        static {
            ZIP_CODES.put("30303", new double[] {33.7525, -84.3915});
            ZIP_CODES.put("30309", new double[] {33.7982, -84.3883});
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            // Only listed zip codes match, giving one address whatever maxResults is; a null name
            // throws NullPointerException here, not the platform geocoder's
            // IllegalArgumentException.
            double[] point = ZIP_CODES.get(name.trim());
            if (point != null) {
                Address a = new Address(Locale.US);
                a.setPostalCode(name.trim());
                a.setLatitude(point[0]);
                a.setLongitude(point[1]);
                found.add(a);
            }
            return found;
        }
    }

    /** The camera: Robolectric's, remembering the one opened last. */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        public static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    /** The Play services barcode detector: zxing decodes the frame's luminance plane. */
    @Implements(BarcodeDetector.class)
    public static class ZxingBarcodeDetector {
        @Implementation
        protected SparseArray<Barcode> detect(Frame frame) {
            SparseArray<Barcode> found = new SparseArray<>();
            ByteBuffer buffer = frame.getGrayscaleImageData();
            int width = frame.getMetadata().getWidth();
            int height = frame.getMetadata().getHeight();
            byte[] data = new byte[buffer.remaining()];
            buffer.duplicate().get(data);
            try {
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
                // At most one barcode comes back, always labelled CODE_128 whatever format zxing
                // read and without corner points, unlike the real detector.
                Barcode barcode = new Barcode();
                barcode.rawValue = result.getText();
                barcode.displayValue = result.getText();
                barcode.format = Barcode.CODE_128;
                found.put(0, barcode);
            } catch (NotFoundException e) {
                // no barcode in this frame
            }
            return found;
        }

        @Implementation
        protected boolean isOperational() {
            return true;
        }

        @Implementation
        protected void release() {
        }
    }

    /** Builds the detector without loading the Play services module (ZxingBarcodeDetector decodes). */
    @Implements(BarcodeDetector.Builder.class)
    public static class ZxingDetectorBuilder {
        @Implementation
        protected BarcodeDetector build() throws Exception {
            java.lang.reflect.Constructor<BarcodeDetector> c = BarcodeDetector.class.getDeclaredConstructor(
                    Class.forName("com.google.android.gms.internal.vision.zzh"));
            c.setAccessible(true);
            // The builder's settings are unused and null goes to the constructor, so no native
            // detector is loaded and ZxingBarcodeDetector does the decoding.
            return c.newInstance((Object) null);
        }
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A client of the Play services app that is there: it connects at once (on the main looper). */
    static final class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            // onConnected gets a null bundle on a later main-looper turn, and isConnecting stays
            // false while that turn is pending.
            new Handler(Looper.getMainLooper()).post(() -> {
                connected = true;
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        // the rest of GoogleApiClient, which the app doesn't use
        @Override public boolean isConnecting() { return false; }
        @Override public ConnectionResult blockingConnect() { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(); }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void reconnect() { throw new UnsupportedOperationException(); }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks listener) { throw new UnsupportedOperationException(); }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) { }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks listener) { throw new UnsupportedOperationException(); }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) { throw new UnsupportedOperationException(); }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
    }
}
