/*
 * Gets a device location through Google Play services and writes it to DataStore as
 * CurrentLocation. It falls back to geocoding the zip code of the user's first saved address.
 * requestLocation queues the internal listener, then either connects the GoogleApiClient, whose
 * onConnected reads the last known location, or reads that location directly. A missing or stale
 * fix triggers a single fused-location request guarded by a main-thread timeout. Location services
 * off, missing permission, a timeout or a connection failure all lead to the zip fallback, which
 * waits for a UserDataAvailable event if no zip is stored yet.
 */
package analytics;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import app.core.DataStore;
import app.core.JsonData;
import app.core.LocationPermissions;
import app.secure.AppLog;
import app.secure.Callback;
import app.secure.EventBus;
import app.ui.DialogHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Get device's location from google play services.
 *
 */
public class LocationProvider  implements  GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	/**
	 * Callbacks for one location request. The notify methods remove each listener from the queue
	 * before calling it, so each queued entry is called at most once.
	 */
	public interface LocationListener {
		public void onLocationReceived(Location loc);
		public void onLocationError(String errorMessage);
		public void onPlayServicesStatus(int status);
		/**
		 * Called when {@link GoogleApiClient} is failed to get connected
		 *
		 * @param connectionResult instance of {@link ConnectionResult}
		 *
		 * @see {@link GoogleApiClient.OnConnectionFailedListener}
		 */
		void onConnectionFailed(ConnectionResult connectionResult);
	}

	private static final String TAG = LocationProvider.class.getSimpleName();
	/**
	 * The fused request stops after 30 s (30,000 ms) even if no fix arrives.
	 */
	private static final long REQUEST_EXPIRATION_MS = TimeUnit.SECONDS.toMillis(30);
	/**
	 * A last known fix older than 30 minutes (1,800,000 ms) counts as stale and triggers a new
	 * request.
	 */
	private static final long LOCATION_MAX_AGE_MS = TimeUnit.MINUTES.toMillis(30);
	/**
	 * If no update arrives within 15 s, the zip fallback runs, which is sooner than the request's
	 * own 30 s expiry.
	 */
	private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(15);

	private GoogleApiClient apiClient;
	private Context appContext;
    private Context hostContext;
	private Handler mainHandler;
    /**
     * Listeners are held weakly, and one whose referent was collected is skipped on notify.
     * requestLocation always offers the same internal listener, so two calls before a result queue
     * it twice and it then runs twice.
     */
    private BlockingQueue<WeakReference<LocationListener>> listeners = new LinkedBlockingQueue<>();
	NoOpListener emptyListener = new NoOpListener() {
	};
	/**
	 * Stores latitude and longitude as strings, both at the top level and inside a latlong object,
	 * then tells LocationPermissions that a location is available. Its error, status and
	 * connection callbacks are empty, so those outcomes leave DataStore unchanged.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationReceived(Location loc) {
			String latitude = String.valueOf(loc.getLatitude());
			String longitude = String.valueOf(loc.getLongitude());
			JsonData LocationData = new JsonData();
			LocationData.putString("latitude", latitude);
			LocationData.putString("longitude", longitude);
			JsonData LocationLatLongObj = new JsonData();
			LocationLatLongObj.putString("latitude", latitude);
			LocationLatLongObj.putString("longitude", longitude);
			LocationData.putData("latlong",LocationLatLongObj);
			DataStore.getInstance().storeWithPolicy("CurrentLocation", LocationData, "no");
			//to notify application about location update
			LocationPermissions.Companion.getAccessor().notifyCurrentLocationAvailable();
		}

		@Override
		public void onLocationError(String errorMessage) {
		}

		@Override
		public void onPlayServicesStatus(int status) {
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		}
	};
	/**
	 * Posted on the main handler by scheduleTimeout and removed when an update arrives.
	 */
	Runnable timeoutRunnable = () -> {
        onLocationTimeout();
    };


	/**
	 * Compares the current grant of both fine and coarse permissions with the stored
	 * locationPermissionStatus string and reports only a change. For example, a stored true with a
	 * revoked permission calls updatePermissionStatus with false. An empty stored status means
	 * nothing is reported.
	 */
	public static void syncLocationPermission(Context hostContext){

		if( hostContext != null) {
			boolean hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(hostContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(hostContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			String locationPermissionStatus = DataStore.getInstance().getNowData().getString("locationPermissionStatus", "");

			if (!TextUtils.isEmpty(locationPermissionStatus)) {

				if (!String.valueOf(hasPermission).equalsIgnoreCase(locationPermissionStatus)) {

					String locationStatus = hasPermission ? "true" : "false";
					LocationPermissions.Companion.getAccessor().updatePermissionStatus(locationStatus,hostContext);
				}
			}
		}
	}

	/**
	 * The API client is built on the application context. The host context is kept for the
	 * permission request and its dialog.
	 */
	public LocationProvider(Context hostContext) {
        this.hostContext = hostContext;
		this.appContext = hostContext.getApplicationContext();
        apiClient = new GoogleApiClient.Builder(appContext)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
	}

	/**
	 * Request a location update.
	 * This will return immediately, and notify the listener's when a location is found, or a timeout occurs.
	 * If a cached location is available, we will return  that if it is less than 30 minutes old.
	 * Results are returned to every registered listener,
	 * and they are unregistered once notified.
	 */
	public void requestLocation() {
		// Without Play services, the result code goes to the internal listener and nothing is
		// queued or requested.
		if(!isPlayServicesAvailable()) {
			int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
			locationListener.onPlayServicesStatus(resultCode);
			return;
		}
        // The listener is queued before the checks below, so the fallback and error paths also
        // reach it.
        this.listeners.offer(new WeakReference<LocationListener>(locationListener));
		// Needs at least one provider enabled plus both fine and coarse permission; otherwise the
		// zip fallback runs.
		if (isLocationServiceEnabled() && hasLocationPermission()) {
			if (shouldConnectClient()) {
				// This will trigger useLastKnownLocation() upon connection,
				// then either return the current location or delegate to requestNewLocation().
				connectClient();
			} else {
				useLastKnownLocation();
			}
		} else {
			requestZipFallback();
		}
	}

	private boolean shouldConnectClient() {
		return !apiClient.isConnected() && isPlayServicesAvailable();
	}

	private void connectClient() {
		apiClient.connect();
	}

	/**
	 * Created lazily on the main looper, so timeouts always run on the main thread whatever thread
	 * requested the update.
	 */
	private Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
	private void useZipLocation() {
        // Only the first address's zipCode is used, and geocoding runs on a new thread because
        // Geocoder lookups block. With no UserData nothing happens. With an empty address list, a
        // UserDataAvailable listener is registered to retry.
        if(DataStore.getInstance().getData("UserData")!=null) {
            List<JsonData> addressList = DataStore.getInstance().getData("UserData").getList("address");
            if ((addressList != null) && (addressList.size() > 0)) {
                JsonData userInfoAddress = addressList.get(0);
                String zipCode = userInfoAddress.getString("zipCode");
                if (!TextUtils.isEmpty(zipCode)) {
                    new Thread(() -> geocodeAddress(zipCode)).start();
                }
            }else{
                //register to get user data call back from DataStore and will convert zipcode to Location by registering
			   //Event as we do not have user data yet
               EventBus.instance.getBus().register("UserDataAvailable",new UserDataListener());
           }
        }
	}
    // Listener for the UserData event
    class UserDataListener implements Callback{
        @Override
        public void onEvent() {
            // Retries the zip lookup once user data has been published.
            useZipLocation();
        }
    }
    /**
	 *
	 * @param loc
	 * @return true if location is recent. Else false.
	 */
	private boolean isLocationFresh(Location loc) {
		long locationTime = loc.getTime();
		long currentTime = System.currentTimeMillis();
		// Age is the wall-clock time now minus the fix time. For example, a fix from 29 minutes
		// ago is fresh and one from 31 minutes ago is not.
		return (currentTime - locationTime) < LOCATION_MAX_AGE_MS;
	}

	private void onLocationTimeout() {
		AppLog.debug(TAG, "Location timeout");
		requestZipFallback();
	}

	/**
	 * Notify listeners, and then unregister them.
	 *
	 * @param result
	 */
	private void notifyConnectionFailed (ConnectionResult result) {
        if (listeners.size() > 0) {
            WeakReference<LocationListener> locListenerRef;
            LocationListener locListener;
            // Polls until the queue is empty, so every queued listener is removed whether or not
            // its referent still exists.
            while ((locListenerRef = listeners.poll()) != null) {
                locListener = locListenerRef.get();
                if (locListener != null) {
                    locListener.onConnectionFailed(result);
                }
            }
        }
	}

	/**
	 * Notify listeners, and then unregister them.
	 *
	 * @param location
	 */
	private void notifyLocationError (String location) {
        // Same drain as the other notify methods. Once it runs, a later result in the same cycle
        // finds no listeners.
        if (listeners.size() > 0) {
            WeakReference<LocationListener> locListenerRef;
			LocationListener locListener;
            while ((locListenerRef = listeners.poll()) != null) {
                locListener = locListenerRef.get();
                if (locListener != null) {
                    locListener.onLocationError(location);
                }
            }
        }
	}

	/**
	 * Notify listeners, and then unregister them.
	 *
	 * @param location
	 */
	private void notifyLocationReceived (Location location) {
		// Drains the queue, so a result that arrives after a timeout has already reported an error
		// reaches no one.
		if (listeners.size() > 0) {
            WeakReference<LocationListener> locListenerRef;
			LocationListener locListener;
            while ((locListenerRef = listeners.poll()) != null) {
                locListener = locListenerRef.get();
                if (locListener != null) {
                    locListener.onLocationReceived(location);
                }
            }
        }
	}

	private void requestZipFallback() {
        JsonData userData = DataStore.getInstance().getData("UserData");
        // Proceeds only when the first address has a non-empty zipCode. Otherwise it registers for
        // UserDataAvailable and reports an error, which drains the listener queue.
        if(userData != null && !userData.getList("address").isEmpty() && !userData.getList("address").get(0).getString("zipCode","").isEmpty())
            useZipLocation();
        else{
            //register to get user data call back from DataStore and will convert zipcode to Location by registering
            //Event
            EventBus.instance.getBus().register("UserDataAvailable",new UserDataListener());
            notifyLocationError("could not bet Zip based location yet.");
        }
	}

	private void requestNewLocation() {
		AppLog.debug(TAG, "Location was null or too old. Requesting updated location.");
		// Request new location.
		LocationRequest request = LocationRequest.create();
		// Balanced power, a single update and a 30 s expiry make this one bounded fix request.
		request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		request.setNumUpdates(1);
		request.setExpirationDuration(REQUEST_EXPIRATION_MS);

		requestLocationUpdates(request);

	}

	private void requestLocationUpdates(LocationRequest request) {
		// Without both permissions, nothing is requested and no timeout is scheduled.
		if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Updates are delivered on the looper of the thread that made this call.
			LocationServices.getFusedLocationProviderClient(appContext).requestLocationUpdates(request, locationCallback, Looper.myLooper());
			scheduleTimeout(TIMEOUT_MS);
		}
	}

	private void scheduleTimeout(long delay) {
		// Removing first means a repeated request restarts the 15 s window instead of stacking two
		// timeouts.
		getMainHandler().removeCallbacks(timeoutRunnable);
		getMainHandler().postDelayed(timeoutRunnable, delay);
	}

	private void useLastKnownLocation() {
		// Reads the fix cached by the connected client. A fresh fix goes straight to listeners
		// without scheduling any timeout.
		Location loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		if (loc == null || !isLocationFresh(loc)) {
			// Either the apiClient did not return a location, or the location
			// returned by apiClient is too old.
			requestNewLocation();
		} else {
			// Location returned by LocationServices is recent enough to use.
			notifyLocationReceived(loc);
		}
	}



 /*prompt to enable the location setting if it is off and no prompt was shown yet,
  then request the location*/
	public void promptEnableLocation(CcmdActivity activity) {
		// The settings prompt shows at most once, guarded by the activity flag. requestLocation
		// runs whether or not the dialog is shown or accepted, so with services still off it takes
		// the zip fallback.
		if (!isLocationServiceEnabled()) {
			if (!activity.isEnableLocationPromptShown()) {
				activity.setEnableLocationPromptShown(true);

				DialogHelper.showAlert(activity, "OK", "Cancel", activity.getLocationSettingsOffMessage(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent callSettinngsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(callSettinngsIntent);
					}
				});
			}
		}
		requestLocation();
	}

	//  Checks whether the GPS or network location provider is enabled.
	public boolean isLocationServiceEnabled() {
		// Either the GPS or the network provider counts. A null LocationManager gives false.
		boolean isGpsEnabled = false;
		boolean isNetEnabled = false;
		LocationManager lm = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
		if(lm != null) {
			isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		return isGpsEnabled || isNetEnabled;

	}

	public void disconnectClient() {
		if (apiClient.isConnected() && apiClient != null)
			apiClient.disconnect();
	}

	/**
	 * Takes geographical name(in human readable format) and stores its lat long as the current location.
	 *
	 * @param locationName
	 */
	public void geocodeAddress ( String locationName ) {
		try{
            Geocoder coder = new Geocoder(appContext);
            List<Address> geocodeResults = null;
            // Geocoding is skipped whenever CurrentLocation already has latitude and longitude, so
            // a stored device fix is not replaced by a zip result.
            JsonData savedLoc = DataStore.getInstance().getData("CurrentLocation");
            Boolean hasLatLong = false;
            if (savedLoc != null && savedLoc.has("latitude") && savedLoc.has("longitude"))
                hasLatLong = true;
            if ((hasLatLong == false) && (!TextUtils.isEmpty(locationName))) {
                // Up to 10 matches are requested and only the first is kept. Unlike the device
                // path, no latlong object is written.
                geocodeResults = coder.getFromLocationName(locationName, 10);
                if (geocodeResults != null && (geocodeResults.size() > 0)) {
                    Address first = geocodeResults.get(0);
                    String laitude = String.valueOf(first.getLatitude());
                    String longitude = String.valueOf(first.getLongitude());
                    JsonData LocationData = new JsonData();
					//Add all current location data in datastore
                    LocationData.putString("latitude", laitude);
                    LocationData.putString("longitude", longitude);
                    DataStore.getInstance().storeWithPolicy("CurrentLocation", LocationData, "no");
                    //to notify application about location update
                    LocationPermissions.Companion.getAccessor().notifyCurrentLocationAvailable();
                }
            }
        }
		catch(IOException e)
		{

		}
	}

    public boolean isPlayServicesAvailable() {
        // Any result other than SUCCESS, including one that only needs an update, counts as
        // unavailable.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
		return resultCode == ConnectionResult.SUCCESS;
    }

    public boolean hasLocationPermission() {
    	return androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

	@Override
	public void onConnected(Bundle bundle) {
		useLastKnownLocation();
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		requestZipFallback();
		notifyConnectionFailed(connectionResult);
	}

	LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			List<Location> locations = locationResult.getLocations();
			// Only the last, most recent fix is used. The timeout is cancelled before notifying,
			// and the callback is removed in both branches because only one update was requested.
			if (locations.size() > 0) {
				// Use the most recent location, the last element of the list.
				Location location = locations.get(locations.size() - 1);
				getMainHandler().removeCallbacks(timeoutRunnable);
				notifyLocationReceived(location);
			} else {
				notifyLocationError("Received an invalid location.");
			}
			// Unregister the callback so it can be garbage collected.
			LocationServices.getFusedLocationProviderClient(appContext).removeLocationUpdates(this);
		}
	};

    /**
     * On API 19 and above, a missing LOCATION_MODE setting leaves the mode at 0, which equals
     * LOCATION_MODE_OFF, so it reads as off. Older versions check for a non-empty
     * allowed-providers list.
     */
    public boolean isLocationModeEnabled(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);

        }
    }
    public void requestLocationPermission(String message) {
        // Only fine permission is checked and requested, with request code 101, and hostContext
        // must be an Activity for the cast. When permission is already granted, a non-empty
        // message is shown in an alert with OK.
        boolean isPermissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!isPermissionGranted) {
        androidx.core.app.ActivityCompat.requestPermissions((Activity)hostContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},101);
    } else {
            if(!TextUtils.isEmpty(message))
            {
                DialogHelper.showAlert(hostContext, "OK",null,message, null);
            }
        }
    }
}
