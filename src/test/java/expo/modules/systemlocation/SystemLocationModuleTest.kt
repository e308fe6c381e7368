/*
 * Robolectric tests drive the SystemLocation module through the stub AppContext, with a shadowed
 * LocationManager playing the phone. Before each test, fine location is granted and all three
 * providers are switched off; each test then enables the providers it needs and either caches
 * last-known readings or simulates new fixes. It calls the module's functions by name and inspects
 * the settled Deferred for a value or a rejection message. The current-position tests step the
 * main looper to deliver fixes and to reach the 15 s timeout.
 */
package expo.modules.systemlocation

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.location.LocationManager.PASSIVE_PROVIDER
import android.os.Looper
import expo.modules.kotlin.AppContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SystemLocationModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
  /**
   * JUnit builds a new instance for every test, so each test registers the module on a fresh host.
   */
  private val host = AppContext(app).apply { register(SystemLocationModule::class.java) }
  /**
   * This one message is expected both when no reading exists and when waiting for a fix times out.
   */
  private val unavailable = "Current location is unavailable. Make sure that location services are enabled"

  @Before
  fun phone() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    for (provider in listOf(GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER)) manager.setProviderEnabled(provider, false)
  }

  private fun call(function: String, options: Map<String, Any?> = emptyMap()) =
    host.call("SystemLocation", function, options)

  /**
   * Completion is asserted first, so a still-pending promise fails the test instead of making
   * runBlocking wait forever; runCatching turns a rejection into a failed Result.
   */
  private fun settled(promise: Deferred<Any?>): Result<Any?> {
    assertTrue(promise.isCompleted)
    return runBlocking { runCatching { promise.await() } }
  }

  /**
   * Coordinates, altitude, bearing and speed are fixed, so readings differ only in provider,
   * accuracy and age; an ageMs of 60_000 backdates time by one minute.
   */
  private fun reading(provider: String, accuracy: Float, ageMs: Long) = Location(provider).apply {
    latitude = 52.5
    longitude = 13.4
    altitude = 34.0
    bearing = 90f
    speed = 1.5f
    this.accuracy = accuracy
    time = System.currentTimeMillis() - ageMs
  }

  /**
   * Every reading must carry a provider, which is enabled before the reading is stored as its last
   * known location.
   */
  private fun cache(vararg readings: Location) = readings.forEach {
    manager.setProviderEnabled(it.provider!!, true)
    manager.setLastKnownLocation(it.provider!!, it)
  }

  /**
   * Throws when the promise was rejected.
   */
  private fun coords(result: Result<Any?>) = (result.getOrThrow() as Map<*, *>)["coords"] as Map<*, *>

  @Test
  fun locationIsOnWithOneProviderAndOffWithLocationOff() {
    // Enabling one provider is enough for true, but turning location off as a whole gives false
    // even with network still enabled.
    manager.setProviderEnabled(NETWORK_PROVIDER, true)
    assertEquals(true, settled(call("isLocationEnabledAsync")).getOrThrow())
    manager.setLocationEnabled(false)
    assertEquals(false, settled(call("isLocationEnabledAsync")).getOrThrow())
  }

  @Test
  fun lastKnownPositionIsTheMostAccurateReading() {
    val best = reading(NETWORK_PROVIDER, 10f, 60_000)
    // The fresh gps reading at 30 m loses to the network reading at 10 m that is a minute old, so
    // accuracy wins over age; the expected map shows Float fields as Doubles and bearing reported
    // as heading.
    cache(reading(GPS_PROVIDER, 30f, 0), best)
    val result = settled(call("getLastKnownPositionAsync")).getOrThrow() as Map<*, *>
    assertEquals(mapOf("latitude" to 52.5, "longitude" to 13.4, "accuracy" to 10.0, "altitude" to 34.0,
      "heading" to 90.0, "speed" to 1.5, "provider" to NETWORK_PROVIDER), result["coords"])
    assertEquals(best.time, result["timestamp"])
  }

  @Test
  fun maxAgeAndRequiredAccuracySkipReadings() {
    // With gps at 5 m and 60 s old and network at 50 m and fresh, a maxAge of 30 000 ms drops gps,
    // while a requiredAccuracy of 20 drops network, because 50 > 20.
    cache(reading(GPS_PROVIDER, 5f, 60_000), reading(NETWORK_PROVIDER, 50f, 0))
    assertEquals(NETWORK_PROVIDER, coords(settled(call("getLastKnownPositionAsync", mapOf("maxAge" to 30_000))))["provider"])
    assertEquals(GPS_PROVIDER, coords(settled(call("getLastKnownPositionAsync", mapOf("requiredAccuracy" to 20))))["provider"])
  }

  @Test
  fun lastKnownPositionRejectsWithoutPermissionOrReading() {
    // An enabled provider with no cached reading still rejects as unavailable; only after
    // permission is denied does the permission message appear.
    manager.setProviderEnabled(GPS_PROVIDER, true)
    assertEquals(unavailable, settled(call("getLastKnownPositionAsync")).exceptionOrNull()?.message)
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    assertEquals("Location permission is not granted", settled(call("getLastKnownPositionAsync")).exceptionOrNull()?.message)
  }

  @Test
  fun currentPositionReturnsARecentReadingAtOnce() {
    // A reading 1 s old resolves the promise during the call itself, because settled asserts
    // completion without idling the looper.
    cache(reading(GPS_PROVIDER, 5f, 1_000))
    assertEquals(GPS_PROVIDER, coords(settled(call("getCurrentPositionAsync")))["provider"])
  }

  @Test
  fun currentPositionTakesTheFirstFixAndStopsListening() {
    manager.setProviderEnabled(GPS_PROVIDER, true)
    manager.setProviderEnabled(NETWORK_PROVIDER, true)
    // With no cached reading the promise stays pending until the first simulated fix reaches the
    // listener via the looper; afterwards no update listener is left registered.
    val promise = call("getCurrentPositionAsync")
    assertFalse(promise.isCompleted)
    manager.simulateLocation(reading(NETWORK_PROVIDER, 40f, 0))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(NETWORK_PROVIDER, coords(settled(promise))["provider"])
    assertTrue(manager.getLocationUpdateListeners().isEmpty())
  }

  @Test
  fun currentPositionRejectsAfter15sWithoutAFix() {
    manager.setProviderEnabled(GPS_PROVIDER, true)
    val promise = call("getCurrentPositionAsync")
    // At 14 999 ms it is still pending, and one more millisecond rejects it, which pins the
    // timeout at exactly 15 000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_999))
    assertFalse(promise.isCompleted)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals(unavailable, settled(promise).exceptionOrNull()?.message)
  }

  @Test
  fun currentPositionRejectsAtOnceWithOnlyThePassiveProvider() {
    // With only the passive provider enabled, it rejects at once rather than waiting for the
    // timeout.
    manager.setProviderEnabled(PASSIVE_PROVIDER, true)
    assertEquals(unavailable, settled(call("getCurrentPositionAsync")).exceptionOrNull()?.message)
  }
}
