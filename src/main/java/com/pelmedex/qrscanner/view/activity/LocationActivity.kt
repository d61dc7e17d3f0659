/*
 * Base for screens that need the device location: checkLocationPermission asks for fine location
 * through Dexter and routes the answer to onPermissionAllow or onPermissionCancel.
 * buildGoogleApiClient then registers locationCallback with the fused provider, so each fix
 * reaches onLocationChanged on the main looper, and stopLocationUpdate, also run from onDestroy,
 * unregisters it.
 */
package com.pelmedex.qrscanner.view.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

/**
 * A screen that asks for the fine location permission and then receives location fixes.
 */
abstract class LocationActivity : BaseActivity() {

    private var locationClient: FusedLocationProviderClient? = null

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result without a last location is ignored.
            result.lastLocation?.let { onLocationChanged(it) }
        }
    }

    abstract fun onPermissionAllow()

    abstract fun onPermissionCancel()

    abstract fun onLocationOnOff(isEnable: Boolean)

    abstract fun onLocationChanged(location: Location)

    fun checkLocationPermission() {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    onPermissionAllow()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    onPermissionCancel()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    // No rationale is shown; the request simply goes on to the system dialog.
                    token?.continuePermissionRequest()
                }
            })
            .check()
    }

    /**
     * Called once the permission is granted: reports whether location is switched on and starts
     * the updates.
     */
    @SuppressLint("MissingPermission")
    fun buildGoogleApiClient() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True when either GPS or the network provider is on; this is reported before updates
        // start, whatever the answer is.
        onLocationOnOff(
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        )
        // High accuracy with a requested interval of 10000 ms, that is, about one fix every 10
        // seconds.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).build()
        locationClient = LocationServices.getFusedLocationProviderClient(this).also {
            // Callbacks run on the main looper, so onLocationChanged may touch views directly.
            it.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        }
    }

    fun stopLocationUpdate() {
        locationClient?.removeLocationUpdates(locationCallback)
        // Nulled so that a second call, such as the one from onDestroy after an explicit stop,
        // does nothing.
        locationClient = null
    }

    override fun onDestroy() {
        // Stops updates before the activity is torn down, so the client no longer calls back into
        // it.
        stopLocationUpdate()
        super.onDestroy()
    }
}
