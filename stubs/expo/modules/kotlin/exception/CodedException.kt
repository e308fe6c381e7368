// Stand-in for the Expo modules runtime, written from the module's calls.
package expo.modules.kotlin.exception

/**
 * Carries only a message, whereas the Expo class also holds an error code.
 */
open class CodedException(message: String) : Exception(message)

class Exceptions {
  class ReactContextLost : CodedException("The react context has been lost")
}
