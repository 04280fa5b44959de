/*
 * Records the device's location permission status in DataStore system values and uses EventBus
 * events to resume actions that wait for location. updatePermissionStatus stores the status and
 * then posts "LocationPermissionAvailable", and callbacks registered through
 * listenLocationPermission or listenCurrentLocation run their action data through ActionRunner
 * when the matching event is posted. checkPermissions rereads the granted Android permissions and
 * rewrites the stored status. PermissionCallback answers a WebView geolocation request from the
 * stored status, so the status must be written before that callback's event fires.
 */
package app.core

import analytics.LocationProvider
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import androidx.core.content.ContextCompat
import app.secure.Callback
import app.secure.EventBus
import com.quaridor.ccmd.ui.ActionRunner

class LocationPermissions() {
    companion object {
        val accessor = LocationAccessor()
    }

    /**
     * Captures the location permission status, stores it in DataStore and
     * notifies the listeners waiting for it.
     */
    class LocationAccessor() {

        fun getInstance(): LocationPermissions {
            return LocationHolder.getInstance()
        }

        fun updatePermissionStatus(locationPermissionStatus: String, context: Context) {
            // The status is written before the event is posted, so listeners that read DataStore
            // see the new value.
            applyPermissionStatus(locationPermissionStatus, context)
            EventBus.instance.bus().post("LocationPermissionAvailable")
        }

        private fun applyPermissionStatus(status: String, context: Context) {
            DataStore.getInstance().setSystemString("locationPermissionStatus", status)
            // The same status string is kept under two keys.
            DataStore.getInstance().setSystemString("locationAuthorization", status)
            DataStore.getInstance().setSystemBoolean("locationServices", LocationProvider(context).isLocationModeEnabled(context))
        }

        fun hasPermissionStatus(): Boolean {
            // A non-empty string means some status has been recorded, whether "true" or "false".
            return DataStore.getInstance().getData("SystemData").getString("locationPermissionStatus").isNotEmpty()
        }

        fun notifyCurrentLocationAvailable() {
            EventBus.instance.bus().post("CurrentLocationAvailable")
        }

        fun hasCoordinates(): Boolean {
            val location = DataStore.getInstance().getData("CurrentLocation")
            // Both coordinates must be present; a location with only one of them counts as
            // missing.
            return location != null && location.has("latitude") && location.has("longitude")
        }

        fun listenCurrentLocation(actionData: JsonData) {
            EventBus.instance.bus().subscribe("CurrentLocationAvailable", CurrentLocationCallback(actionData))
        }

        fun listenLocationPermission(actionData: JsonData) {
            // The same callback type as for current location, so the action runs once the
            // permission status has been posted.
            EventBus.instance.bus().subscribe("LocationPermissionAvailable", CurrentLocationCallback(actionData))
        }

        fun grantPrecisePermission(actionData: JsonData): Boolean {
            // The action data is not read; the flag is set to "true" and the call reports success.
            DataStore.getInstance().setSystemString("locationPrecisePermissionStatus", "true")

            return true
        }

        fun checkPermissions(context: Context) {
            val preciseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val approximateLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // A status of "true" is stored when both fine and coarse location are granted;
            // otherwise a status already stored is replaced with "false".
            if (preciseLocation && approximateLocation) {
                // Here preciseLocation is true, so the stored status is "true".
                applyPermissionStatus(preciseLocation.toString(), context)
            } else if (hasPermissionStatus()) {
                // With no stored status nothing is written, so hasPermissionStatus stays false
                // until a status arrives.
                applyPermissionStatus("false", context)
            }
        }
    }

    private class LocationHolder private constructor() {
        val instance: LocationPermissions = LocationPermissions()
        companion object {
            private val INSTANCE = LocationHolder()
            fun getInstance(): LocationPermissions {
                // Every caller receives the same LocationPermissions held by the single holder.
                return INSTANCE.instance
            }
        }
    }

    class CurrentLocationCallback(private var action: JsonData) : Callback {
        override fun onEvent() {
            ActionRunner(null, action, null, null).execute(null)
        }
    }

    class PermissionCallback(private var origin: String, callBack: GeolocationPermissions.Callback): Callback {
        private var callback = callBack

        override fun onEvent() {
            // The comparison ignores case, and any stored value other than "true" denies the
            // request.
            if("true".equals(DataStore.getInstance().getData("SystemData").getString("locationPermissionStatus"), true)) {
                // The last argument is false, so the WebView does not retain this decision for the
                // origin.
                callback.invoke(origin, true, false)
            } else {
                callback.invoke(origin, false, false)
            }
        }
    }
}
