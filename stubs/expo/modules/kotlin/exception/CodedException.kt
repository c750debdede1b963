// Stand-in for the Expo module runtime (a host program, not served for the JVM): an error that
// reaches JavaScript with a code, by default made from its class name (Pbkdf2Exception: ERR_PBKDF2).
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  open val code: String
    get() = "ERR_" + javaClass.simpleName.removeSuffix("Exception")
      .replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").uppercase()
}
