/*
 * Derives a key with PBKDF2 over HMAC-SHA256. Only the first output block is computed, so the
 * result is always 32 bytes.
 */
package expo.modules.jingweicrypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Pbkdf2Sha256 {
  private Pbkdf2Sha256() {}

  public static byte[] derive(byte[] password, byte[] salt, int iterations) throws GeneralSecurityException {
    if (iterations <= 0) throw new IllegalArgumentException("Invalid PBKDF2 iterations");
    // SecretKeySpec rejects an empty key array, so an empty password becomes one zero byte. A
    // clone is used so that the wipe in finally never clears the caller's array.
    byte[] mutablePassword = password.length > 0 ? password.clone() : new byte[1];
    // The salt is followed by the 4-byte big-endian block index 1. A 16-byte salt gives a 20-byte
    // block ending 00 00 00 01.
    byte[] block = Arrays.copyOf(salt, salt.length + 4);
    block[block.length - 1] = 1;
    byte[] previous = null;
    byte[] output = null;
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(mutablePassword, "HmacSHA256"));
      previous = mac.doFinal(block);
      output = previous.clone();
      // Each round HMACs the previous round's output and XORs it into the result. With iterations
      // of 1, the first HMAC is returned unchanged.
      for (int iteration = 1; iteration < iterations; iteration++) {
        byte[] next = mac.doFinal(previous);
        Arrays.fill(previous, (byte) 0);
        previous = next;
        for (int index = 0; index < output.length; index++) output[index] ^= next[index];
      }
      return output;
    } catch (Throwable failure) {
      // Wipe the partial result so no key material is left behind on failure.
      if (output != null) Arrays.fill(output, (byte) 0);
      throw failure;
    } finally {
      Arrays.fill(mutablePassword, (byte) 0);
      Arrays.fill(block, (byte) 0);
      if (previous != null) Arrays.fill(previous, (byte) 0);
    }
  }
}
