package expo.modules.jingweicrypto

import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PellezoCryptoModuleTest {
  private val host = Host()
  private val salt = "salt".map { it.code }

  private fun derive(password: List<Int>, salt: List<Int>, iterations: Int) =
    host.call("PellezoCrypto", "pbkdf2Sha256", password, salt, iterations).also { host.drain { it.settled } }

  @Test
  fun derivesPublishedVector() {
    val expected = "c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a"
      .chunked(2).map { it.toInt(16) }
    assertEquals(expected, derive("password".map { it.code }, salt, 4096).value)
  }

  @Test
  fun rejectsOutOfRangeValuesAndZeroIterations() {
    for (promise in listOf(derive(listOf(256), salt, 1), derive(listOf(1), listOf(-1), 1), derive(listOf(1), salt, 0))) {
      assertEquals("ERR_PBKDF2", promise.code)
      assertEquals("Local PBKDF2-SHA256 derivation failed", promise.message)
    }
  }

  @Test
  fun emptyPasswordDerivesAsOneZeroByte() {
    val empty = derive(emptyList(), salt, 1).value
    assertNotNull(empty)
    assertEquals(derive(listOf(0), salt, 1).value, empty)
  }
}
