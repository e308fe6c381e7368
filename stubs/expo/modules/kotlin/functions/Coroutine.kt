// Stand-in for the Expo modules runtime, written from the module's calls.
package expo.modules.kotlin.functions

/** An async function awaiting its body, which [Coroutine] hands to [register]. */
class AsyncFunctionBuilder(val register: (suspend (List<Any?>) -> Any?) -> Unit)

/** Registers a suspending body that takes the caller's first argument. */
@Suppress("UNCHECKED_CAST")
infix fun <P0> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> Any?) = register { args -> body(args[0] as P0) }
