// Stand-in for the Expo modules runtime, written from the module's calls: the host's side.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** The app's runtime: [reactContext] is the Android Context that the host hands in, null once lost. */
class AppContext(var reactContext: Context?) {
  private val modules = mutableMapOf<String, ModuleDefinitionBuilder>()

  /** Creates the module, hands it this context and registers it under its name. */
  fun register(type: Class<out Module>) {
    val module = type.getDeclaredConstructor().newInstance()
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = definition
  }

  /** Calls a function by name; the Deferred settles as the promise would. Runs until it first waits, never blocking. */
  fun call(module: String, function: String, vararg args: Any?): Deferred<Any?> =
    CoroutineScope(Dispatchers.Unconfined).async {
      // Arguments reach the body untouched, so an Int stays an Int, whereas the Expo runtime
      // converts JavaScript values into the function's declared types.
      modules.getValue(module).functions.getValue(function)(args.toList())
    }
}
