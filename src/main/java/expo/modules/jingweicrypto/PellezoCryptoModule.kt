/*
 * Exposes an async pbkdf2Sha256 function that checks password and salt integer lists, derives a
 * key with Pbkdf2Sha256 on the default queue, and returns it as 0..255 integers. Failures surface
 * as Pbkdf2Exception.
 */
package expo.modules.jingweicrypto

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PellezoCryptoModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("PellezoCrypto")

        AsyncFunction("pbkdf2Sha256") { password: List<Int>, salt: List<Int>, iterations: Int ->
            val passwordBytes = password.checkedBytes()
            val saltBytes = salt.checkedBytes()
            try {
                val bytes = Pbkdf2Sha256.derive(passwordBytes, saltBytes, iterations)
                try {
                    // and 0xff maps signed bytes back to 0..255, so byte -1 becomes 255.
                    bytes.map { it.toInt() and 0xff }
                } finally {
                    bytes.fill(0)
                }
            } catch (_: Exception) {
                throw Pbkdf2Exception()
            } finally {
                // The key, password and salt byte arrays are zeroed whether or not derivation
                // succeeds.
                passwordBytes.fill(0)
                saltBytes.fill(0)
            }
        }.runOnQueue(Queues.DEFAULT)
    }

    private fun List<Int>.checkedBytes(): ByteArray {
        // Values such as 256 or -1 are rejected before any conversion.
        if (any { it !in 0..255 }) throw Pbkdf2Exception()
        return ByteArray(size) { this[it].toByte() }
    }
}
