/*
 * Exposes a bootContinuity function to JavaScript that reports the elapsed-realtime clock, the
 * device boot count as text, and a continuity value computed by BootContinuity.evaluate. The
 * anonymous Environment feeds that evaluation the boot count, the same clock, and a two-line
 * marker file kept in the no-backup directory, which it can both read and rewrite.
 */
package expo.modules.jingweiclock

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.io.UncheckedIOException

class PellezoClockModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("PellezoClock")

        Function("bootContinuity") {
            val continuity = BootContinuity.evaluate(environment())
            // Any exception while reading the global boot count yields null instead of failing the
            // whole call.
            val bootToken = try {
                Settings.Global.getInt(
                    appContext.reactContext?.contentResolver,
                    Settings.Global.BOOT_COUNT
                ).toString()
            } catch (_: Exception) {
                null
            }
            // monotonicMs is read after evaluate has run, so it can be a few milliseconds later
            // than the value evaluate saw.
            mapOf(
                "monotonicMs" to SystemClock.elapsedRealtime(),
                "bootToken" to bootToken,
                "continuity" to continuity
            )
        }
    }

    /**
     * noBackupFilesDir is excluded from automatic backup, so the marker is not restored onto
     * another install.
     */
    private fun markerFile(context: Context): File =
        File(context.noBackupFilesDir, "pellezo-boot-continuity-v1.marker")

    private fun environment(): BootContinuity.Environment =
        object : BootContinuity.Environment {
            // Returns null instead of throwing when the boot count cannot be read.
            override fun bootEpoch(): Long? = try {
                Settings.Global.getInt(
                    appContext.reactContext?.contentResolver,
                    Settings.Global.BOOT_COUNT
                ).toLong()
            } catch (_: Exception) {
                null
            }

            override fun monotonicMs(): Long = SystemClock.elapsedRealtime()

            // Marker format: boot epoch on the first line, monotonic millis on the second.
            override fun readMarker(): BootContinuity.Marker? = try {
                // trim removes surrounding whitespace before the split; a missing file throws
                // FileNotFoundException, an IOException, and so reads as no marker.
                val lines = markerFile(appContext.reactContext!!).readText().trim().split("\n")
                val bootEpoch = lines.getOrNull(0)?.toLongOrNull() ?: return null
                val monotonicMs = lines.getOrNull(1)?.toLongOrNull() ?: return null
                // -1 is the lowest accepted epoch: "42\n1000" gives Marker(42, 1000), while
                // "42\n-5" or "x\n1000" gives null.
                if (bootEpoch < -1L || monotonicMs < 0L) {
                    null
                } else {
                    BootContinuity.Marker(bootEpoch, monotonicMs)
                }
            } catch (_: IOException) {
                null
            }

            override fun writeMarker(marker: BootContinuity.Marker): Boolean = try {
                // Uses the same two-line layout that readMarker parses, with no trailing newline.
                markerFile(appContext.reactContext!!).writeText("${marker.bootEpoch}\n${marker.monotonicMs}")
                true
            } catch (_: IOException) {
                false
            } catch (_: UncheckedIOException) {
                false
            } catch (_: IllegalStateException) {
                false
            }
        }
}
