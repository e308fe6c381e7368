// Plays the app host, with Robolectric as the phone; the README gives the command.
package expo.modules.systemlocation

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import expo.modules.kotlin.AppContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Each run prints three results, one per line, as "function: value" or "function: rejected:
 * message".
 */
@RunWith(RobolectricTestRunner::class)
class SystemLocationExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The module must be registered before any call, because host.call finds it by the name
    // "SystemLocation".
    val host = AppContext(app).apply { register(SystemLocationModule::class.java) }
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // The "fixes" property is a comma-separated list of "provider:latitude:longitude:accuracy"
    // entries, e.g. "gps:52.5:13.4:5" gives a gps Location at 52.5, 13.4 with 5 m accuracy; blank
    // entries are dropped and an entry with fewer than four parts throws.
    val fixes = System.getProperty("fixes").orEmpty().split(",").filter { it.isNotBlank() }.map {
      val (provider, latitude, longitude, accuracy) = it.split(":")
      Location(provider).apply {
        this.latitude = latitude.toDouble()
        this.longitude = longitude.toDouble()
        this.accuracy = accuracy.toFloat()
        // Stamping the fix with the current time keeps it young enough for any positive maxAge.
        time = System.currentTimeMillis()
      }
    }
    val phone = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    // A provider is enabled only when some fix names it, so with no fixes every provider is off.
    for (provider in listOf("gps", "network", "passive")) phone.setProviderEnabled(provider, fixes.any { it.provider == provider })

    show("isLocationEnabledAsync", host.call("SystemLocation", "isLocationEnabledAsync"))
    // The call is made before the fixes are simulated, so the module is already waiting for one
    // when they arrive.
    val current = host.call("SystemLocation", "getCurrentPositionAsync", emptyMap<String, Any?>())
    fixes.forEach(phone::simulateLocation)
    // Idling 15 s runs the queued fix deliveries and also reaches the module's timeout when no fix
    // came.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
    show("getCurrentPositionAsync", current)
    // An unset property leaves a null value in the options map.
    val options = mapOf("maxAge" to System.getProperty("maxAge")?.toLong(),
      "requiredAccuracy" to System.getProperty("requiredAccuracy")?.toDouble())
    show("getLastKnownPositionAsync", host.call("SystemLocation", "getLastKnownPositionAsync", options))
  }

  private fun show(function: String, promise: Deferred<Any?>) =
    println("$function: " + runBlocking { runCatching { promise.await() } }.fold({ "$it" }, { "rejected: ${it.message}" }))
}
