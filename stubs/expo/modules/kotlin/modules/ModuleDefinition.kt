// Stand-in for the Expo modules runtime, written from the module's calls: records a module's name
// and its functions, each taking the caller's arguments as a list.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.AsyncFunctionBuilder

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  lateinit var name: String
  val functions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder { functions[name] = it }
}
