package expo.modules.jingweifusionauth

import android.os.Looper
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PellezoFusionAuthModuleTest {
  private val host = Host()

  private fun call(function: String, vararg args: Any?) =
    host.call("PellezoFusionAuth", function, *args).also { host.drain { it.settled } }

  private fun types() = host.events.map { it.getString("type") }

  private fun awaitEvent(type: String) = host.drain { type in types() }

  private fun startToHalfway() {
    call("initialize", "scheme", "token")
    call("start", "login")
    awaitEvent("halfwayVerifySuccess")
  }

  @Test
  fun signsInThroughHalfwayVerification() {
    startToHalfway()
    call("continueScene", true)
    awaitEvent("templateFinish")
    assertEquals(listOf("tokenAuthSuccess", "authEvent", "halfwayVerifySuccess", "verifySuccess", "templateFinish"), types())
  }

  @Test
  fun rejectsStartBeforeInitializeAndReportsEmptyToken() {
    assertEquals("FusionAuth is not initialized", call("start", "login").message)
    call("initialize", "scheme", "")
    awaitEvent("tokenAuthFailure")
    assertEquals("1001", host.events.single().getString("errorCode"))
  }

  @Test
  fun answersHalfwayResultOnce() {
    startToHalfway()
    // The second answer comes before the scene has finished.
    host.call("PellezoFusionAuth", "continueScene", true)
    assertNull(call("continueScene", false).code)
    awaitEvent("templateFinish")
    assertEquals(listOf("verifySuccess", "templateFinish"), types().drop(3))
  }

  @Test
  fun dropsEventsAfterDestroy() {
    call("initialize", "scheme", "token")
    awaitEvent("tokenAuthSuccess")
    host.call("PellezoFusionAuth", "start", "login")
    val main = shadowOf(Looper.getMainLooper())
    main.runOneTask()
    // Destroyed once the first callback of the scene waits on the main thread.
    while (main.isIdle) Thread.sleep(1)
    host.destroyModules()
    host.drain()
    assertEquals(listOf("tokenAuthSuccess"), types())
  }

  @Test
  fun stopsSceneAfterInterrupt() {
    call("initialize", "scheme", "token")
    host.activity.finish()
    call("start", "login")
    awaitEvent("templateFinish")
    assertEquals(listOf("tokenAuthSuccess", "verifyInterrupt", "templateFinish"), types())
  }
}
