package expo.modules.jingweiclock

import example.Host
import expo.modules.jingweiclock.BootContinuity.INDETERMINATE
import expo.modules.jingweiclock.BootContinuity.Marker
import expo.modules.jingweiclock.BootContinuity.REBOOTED
import expo.modules.jingweiclock.BootContinuity.SAME_BOOT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PellezoClockModuleTest {
  private val host = Host()

  private fun bootContinuity() = host.call("PellezoClock", "bootContinuity").value as Map<*, *>

  private fun evaluate(previous: Marker?, bootEpoch: Long?, monotonicMs: Long, written: Boolean = true) =
    BootContinuity.evaluate(object : BootContinuity.Environment {
      override fun readMarker() = previous
      override fun writeMarker(marker: Marker) = written
      override fun bootEpoch() = bootEpoch
      override fun monotonicMs() = monotonicMs
    })

  @Test
  fun tellsRebootsByBootCount() {
    host.setBootCount(3)
    val first = bootContinuity()
    assertEquals(REBOOTED, first["continuity"])
    assertEquals("3", first["bootToken"])
    assertTrue(first["monotonicMs"] is Long)
    assertEquals(SAME_BOOT, bootContinuity()["continuity"])
    host.setBootCount(4)
    assertEquals(REBOOTED, bootContinuity()["continuity"])
  }

  @Test
  fun evaluatesDoubtfulReadings() {
    assertEquals(INDETERMINATE, evaluate(Marker(1, 10), 1, -1))
    assertEquals(INDETERMINATE, evaluate(Marker(1, 10), 1, 20, written = false))
    assertEquals(REBOOTED, evaluate(Marker(1, 30), 1, 20))
    assertEquals(INDETERMINATE, evaluate(Marker(1, 10), null, 20))
    assertEquals(INDETERMINATE, evaluate(Marker(-1, 10), 1, 20))
  }

  @Test
  fun corruptOrNegativeMarkerReadsAsAbsent() {
    // Without a boot count a marker that is read gives INDETERMINATE, and an absent one REBOOTED.
    val marker = File(host.context.noBackupFilesDir, "pellezo-boot-continuity-v1.marker")
    marker.writeText("5\n0")
    assertEquals(INDETERMINATE, bootContinuity()["continuity"])
    for (text in listOf("5\nx", "-2\n0", "5\n-1")) {
      marker.writeText(text)
      assertEquals(text, REBOOTED, bootContinuity()["continuity"])
    }
  }
}
