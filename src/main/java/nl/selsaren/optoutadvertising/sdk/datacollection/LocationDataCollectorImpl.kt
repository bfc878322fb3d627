/*
 * Keeps the most recent device location, starting fused location updates once an activity resumes
 * while a location permission is granted. Construction registers this object for the application's
 * activity lifecycle callbacks. Each resume rechecks permission and, if it is granted, tries to
 * register for updates. That registration happens at most once per instance. Results arrive on the
 * main looper and overwrite the location.
 */
package nl.selsaren.optoutadvertising.sdk.datacollection

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.os.Looper

import androidx.core.content.ContextCompat

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import nl.selsaren.optoutadvertising.sdk.OptOutAdvertising
import nl.selsaren.optoutadvertising.sdk.utils.SimpleActivityLifecycleCallbacks

/**
 * Lint's missing-permission check is suppressed because permission is checked at runtime through
 * hasLocationPermission before any request.
 */
@SuppressLint("MissingPermission")
internal class LocationDataCollectorImpl(private val context: Context) : SimpleActivityLifecycleCallbacks(), LocationDataCollector {
    /**
     * Stays null until the first location result; only the callback writes it, and that runs on
     * the main thread.
     */
    override var location: Location? = null
        private set

    /**
     * Refreshed on every activity resume; true when either coarse or fine location is granted.
     */
    private var hasLocationPermission = false

    /**
     * Created on first use and cached, including a null result when Play services are unavailable,
     * so requests then do nothing.
     */
    private val fusedLocationProviderClient: FusedLocationProviderClient? by lazy {
        try {
            LocationServices.getFusedLocationProviderClient(context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            // GMS library is absent therefore location will be forever null
            null
        }
    }

    /**
     * Never reset, so once set, later resumes never register another callback.
     */
    private var isRegisteredForLocationUpdates = false

    init {
        // register activity lifecycle callbacks so we can react on permission changes when returning to foreground
        val app = context.applicationContext as Application
        // The cast requires applicationContext to be an Application; the callbacks then fire for
        // every activity of the app.
        app.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Example: the user grants fine location in settings and returns; this resume sees the grant
     * and starts updates.
     */
    override fun onActivityResumed(activity: Activity) {
        updateHasLocationPermission()
        if (hasLocationPermission) {
            requestLocationUpdates()
        }
    }

    /**
     * Either permission is enough; any() stops at the first granted one.
     */
    private fun updateHasLocationPermission() {
        hasLocationPermission = listOf(
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION
        ).any { permission -> ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED }
    }

    private fun requestLocationUpdates() {
        // Returns early so repeated resumes don't stack extra callbacks.
        if (isRegisteredForLocationUpdates) {
            return
        }

        // Nothing is marked registered here, so a later resume can try again once the flag allows
        // it.
        if (!OptOutAdvertising.gpsServicesEnabled) {
            return
        }

        val locationRequest = LocationRequest.create()
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                location = result.lastLocation
            }
        }

        // Marked registered even when the client is null, so a missing Play services client is not
        // retried.
        if (hasLocationPermission) {
            fusedLocationProviderClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            isRegisteredForLocationUpdates = true
        }
    }
}
