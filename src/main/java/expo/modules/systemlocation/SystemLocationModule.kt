/*
 * Exposes three async functions to JavaScript under the module name SystemLocation: one reports
 * whether any location provider is enabled, and two return the device position as a map of coords
 * plus timestamp. Both position calls first require fine or coarse permission. They then pick the
 * best cached fix across the gps, network and passive providers through bestLastKnown and
 * isBetterLocation. getCurrentPositionAsync falls back to requesting one live fix from each usable
 * provider, and suspends until the first reply, a 15 second timeout, a request failure or
 * cancellation.
 */
package expo.modules.systemlocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Reads the device's current / last-known location via Android's platform
 * Location Manager.
 */
class SystemLocationModule : Module() {
  /**
   * Resolved on every access, so a lost React context raises ReactContextLost where the context is
   * used, not when the module is created.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun locationManager(): LocationManager =
    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  override fun definition() = ModuleDefinition {
    Name("SystemLocation")

    AsyncFunction("isLocationEnabledAsync") {
      isLocationEnabled()
    }

    AsyncFunction("getLastKnownPositionAsync") Coroutine { options: Map<String, Any?> ->
      getLastKnownPosition(options)
    }

    AsyncFunction("getCurrentPositionAsync") Coroutine { options: Map<String, Any?> ->
      getCurrentPosition(options)
    }
  }

  /**
   * Passes if either fine or coarse permission is granted; only when both are denied does it
   * throw, rejecting the caller's promise.
   */
  private fun ensurePermission() {
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
    ) {
      throw CodedException("Location permission is not granted")
    }
  }

  private fun isLocationEnabled(): Boolean {
    // Any of the providers being enabled counts as "location services on".
    val lm = locationManager()
    // An exception from isProviderEnabled counts as disabled instead of failing the whole check.
    return allProviders.any { provider ->
      runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)
    }
  }

  private fun getLastKnownPosition(options: Map<String, Any?>): Map<String, Any?> {
    ensurePermission()
    val manager = locationManager()

    // A missing or non-numeric maxAge becomes 0, which bestLastKnown treats as no age limit; an
    // absent requiredAccuracy likewise skips the accuracy filter.
    val maxAgeMs = (options["maxAge"] as? Number)?.toLong() ?: 0L
    val requiredAccuracyM = (options["requiredAccuracy"] as? Number)?.toFloat()

    val best = bestLastKnown(manager, maxAgeMs, requiredAccuracyM)
      ?: throw CodedException("Current location is unavailable. Make sure that location services are enabled")
    return locationToMap(best)
  }

  private suspend fun getCurrentPosition(options: Map<String, Any?>): Map<String, Any?> {
    ensurePermission()
    val manager = locationManager()

    // If there is a reading no older than 5s, return it right away.
    val recent = bestLastKnown(manager, 5_000L, null)
    // With the 5000 ms limit, a fix taken 4 s ago is returned as is, while one taken 6 s ago leads
    // to a live request.
    if (recent != null) return locationToMap(recent)

    // Otherwise request one fix from every enabled non-passive provider that the app may use
    // (before Android 12, gps needs fine permission).
    val permitted = manager.getProviders(false)
    val providers = allProviders.filter { provider ->
      provider != LocationManager.PASSIVE_PROVIDER && provider in permitted &&
        runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
    }
    if (providers.isEmpty()) {
      throw CodedException("Current location is unavailable. Make sure that location services are enabled")
    }

    val location = requestSingleFix(manager, providers)
    return locationToMap(location)
  }

  private fun bestLastKnown(
    lm: LocationManager,
    maxAgeMs: Long,
    requiredAccuracyM: Float?
  ): Location? {
    val now = System.currentTimeMillis()
    var best: Location? = null
    for (provider in allProviders) {
      val enabled = runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)
      if (!enabled) continue
      val candidate = runCatching { lm.getLastKnownLocation(provider) }.getOrNull() ?: continue
      // A maxAgeMs of 0 disables this check; with 5000 and a fix stamped 7000 ms before now, the
      // candidate is skipped.
      if (maxAgeMs > 0 && now - candidate.time > maxAgeMs) continue
      if (requiredAccuracyM != null && candidate.accuracy > requiredAccuracyM) continue
      // On a full tie in accuracy and time, the provider scanned earlier is kept, because a
      // strictly newer time is needed to replace it.
      if (best == null || isBetterLocation(candidate, best)) {
        best = candidate
      }
    }
    return best
  }

  private fun isBetterLocation(candidate: Location, current: Location): Boolean {
    // More accuracy wins, with newer-wins tie-breaker.
    if (current.accuracy < 0f) return true
    // Reached only when current has non-negative accuracy, so a candidate with negative accuracy
    // never displaces it.
    if (candidate.accuracy < 0f) return false

    // Example: a candidate at 8 m against a current fix at 12 m gives -4 and wins even if older;
    // at equal 10 m, a candidate 3000 ms newer wins.
    val accuracyDelta = candidate.accuracy - current.accuracy
    val timeDelta = candidate.time - current.time
    if (accuracyDelta < 0) return true
    if (accuracyDelta == 0f && timeDelta > 0) return true
    return false
  }

  @Suppress("MissingPermission")
  private suspend fun requestSingleFix(
    lm: LocationManager,
    providers: List<String>
  ): Location = suspendCancellableCoroutine { cont ->
    val handler = Handler(Looper.getMainLooper())
    // Set by whichever path finishes first, whether fix, timeout, request error or cancellation,
    // so later arrivals return without resuming the continuation again.
    var done = false

    // lateinit lets cleanup refer to the listener before it is assigned; every path that calls
    // cleanup is set up after the assignment.
    lateinit var listener: LocationListener

    fun cleanup() {
      // Passing null removes every pending callback on this local handler, whose only callback is
      // the timeout.
      handler.removeCallbacksAndMessages(null)
      for (provider in providers) {
        runCatching { lm.removeUpdates(listener) }
      }
    }

    listener = object : LocationListener {
      override fun onLocationChanged(location: Location) {
        if (done) return
        done = true
        cleanup()
        // The first provider to deliver wins; removeUpdates in cleanup drops the other outstanding
        // requests.
        if (cont.isActive) cont.resume(location)
      }

      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
      override fun onProviderEnabled(provider: String) {}
      override fun onProviderDisabled(provider: String) {}
    }

    // Give up after 15s and report the location as unavailable.
    handler.postDelayed({
      if (done) return@postDelayed
      done = true
      cleanup()
      if (cont.isActive) {
        cont.resumeWithException(
          CodedException("Current location is unavailable. Make sure that location services are enabled")
        )
      }
    }, 15_000L)

    // Cancelling the calling coroutine marks the request done and detaches the listener and
    // timeout, so a late fix or timeout changes nothing.
    cont.invokeOnCancellation {
      done = true
      cleanup()
    }

    try {
      for (provider in providers) {
        // Fixes arrive on the main looper, the same thread that runs the timeout, so those two
        // paths check and set done in order.
        lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
      }
    } catch (sec: SecurityException) {
      if (!done) {
        done = true
        cleanup()
        if (cont.isActive) cont.resumeWithException(CodedException("Location permission is not granted"))
      }
    } catch (e: Exception) {
      if (!done) {
        done = true
        cleanup()
        if (cont.isActive) cont.resumeWithException(e)
      }
    }
  }

  /**
   * Float fields are widened to Double, heading comes from bearing, and timestamp is the fix time
   * in epoch milliseconds.
   */
  private fun locationToMap(location: Location): Map<String, Any?> {
    return mapOf(
      "coords" to mapOf(
        "latitude" to location.latitude,
        "longitude" to location.longitude,
        "accuracy" to location.accuracy.toDouble(),
        "altitude" to location.altitude,
        "heading" to location.bearing.toDouble(),
        "speed" to location.speed.toDouble(),
        "provider" to location.provider
      ),
      "timestamp" to location.time
    )
  }

  companion object {
    /**
     * Sets the scan order in bestLastKnown and the request order in getCurrentPosition; passive is
     * read for cached fixes but is never asked for a live one.
     */
    private val allProviders = listOf(
      LocationManager.GPS_PROVIDER,
      LocationManager.NETWORK_PROVIDER,
      LocationManager.PASSIVE_PROVIDER
    )
  }
}
