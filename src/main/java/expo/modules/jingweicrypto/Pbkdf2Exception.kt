/*
 * Coded error surfaced to JavaScript when PBKDF2-SHA256 input checks or derivation fail.
 */
package expo.modules.jingweicrypto

import expo.modules.kotlin.exception.CodedException

internal class Pbkdf2Exception : CodedException("Local PBKDF2-SHA256 derivation failed")
