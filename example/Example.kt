// The host's part for the Pellezo modules, run under Robolectric: it attaches the four modules to the
// Expo runtime stand-in and plays what JavaScript, the device and the user do, one line at a time.
// mvn -q test -Dtest=Example -Dcalls=example/calls.txt
package example

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import expo.modules.jingweiavatar.PellezoAvatarModule
import expo.modules.jingweiclock.PellezoClockModule
import expo.modules.jingweicrypto.PellezoCryptoModule
import expo.modules.jingweifusionauth.PellezoFusionAuthModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseImpl
import expo.modules.kotlin.modules.OnActivityResultPayload
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Serves a file by its path, as content://pellezo.example/<path>, as a photo picker's provider does. */
class FileServer : ContentProvider() {
  override fun onCreate() = true
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
  override fun getType(uri: Uri): String? = null
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Robolectric's application and a real Activity, with the four modules attached to the runtime. */
class Host(private val log: (String) -> Unit = {}) {
  private var controller = Robolectric.buildActivity(Activity::class.java).setup()
  val activity: Activity get() = controller.get()
  val context = RuntimeEnvironment.getApplication()
  val runtime = AppContext(context, activity)
  val events = CopyOnWriteArrayList<Bundle>()

  init {
    Robolectric.setupContentProvider(FileServer::class.java, "pellezo.example")
    listOf(PellezoCryptoModule(), PellezoClockModule(), PellezoAvatarModule(), PellezoFusionAuthModule())
      .forEach(runtime::register)
    runtime.eventListener = { module, name, body ->
      events += body
      log("event $module.$name " + body?.keySet()?.sorted()?.joinToString { "$it=${body.getString(it)}" })
    }
  }

  fun call(module: String, function: String, vararg args: Any?): PromiseImpl {
    val promise = PromiseImpl {
      val value = "${it.value}".let { text -> if (text.length > 200) text.take(60) + "… (${text.length} chars)" else text }
      log("$module.$function: " + if (it.code == null) value else "rejected ${it.code}: ${it.message}")
    }
    runtime.call(module, function, args.toList(), promise)
    return promise
  }

  fun serve(file: File): Uri = Uri.parse("content://pellezo.example" + file.absolutePath)

  /** Answers the open photo picker with [uri], or cancels it when [uri] is null. */
  fun answerPicker(uri: Uri?) {
    val request = shadowOf(activity).nextStartedActivityForResult ?: return log("no photo picker is open")
    val resultCode = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    runtime.onActivityResult(activity, OnActivityResultPayload(request.requestCode, resultCode, Intent().setData(uri)))
  }

  fun setBootCount(count: Int) = Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, count)

  /** Destroys the activity, as a configuration change does, and starts the next one. */
  fun destroyActivity() {
    controller.pause().stop().destroy()
    runtime.onActivityDestroys()
    controller = Robolectric.buildActivity(Activity::class.java).setup()
    runtime.currentActivity = activity
  }

  fun destroyModules() = runtime.onDestroy()

  /** Runs the main looper until [done] holds and nothing has come for 100 ms, or for 10 s at most. */
  fun drain(done: () -> Boolean = { true }) {
    val main = shadowOf(Looper.getMainLooper())
    val deadline = System.nanoTime() + 10_000_000_000
    var quiet = 0
    while (quiet < 20 && System.nanoTime() < deadline) {
      val busy = !main.isIdle
      main.idle()
      quiet = if (busy || !done()) 0 else quiet + 1
      Thread.sleep(5)
    }
  }
}

/** Reads -Dcalls: `Module.function [JSON arguments]`, or a host line (pick FILE, cancel, bootCount N, destroyActivity, destroyModules). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
  @Test
  fun run() {
    val host = Host(::println)
    val calls = mutableListOf<Pair<String, PromiseImpl>>()
    for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().map(String::trim)) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val command = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "").trim()
      when (command) {
        "pick" -> host.answerPicker(host.serve(File(rest)))
        "cancel" -> host.answerPicker(null)
        "bootCount" -> host.setBootCount(rest.toInt())
        "destroyActivity" -> host.destroyActivity()
        "destroyModules" -> host.destroyModules()
        else -> {
          val args = javaScript(JSONArray(rest.ifEmpty { "[]" })) as List<*>
          calls += command to host.call(command.substringBefore('.'), command.substringAfter('.'), *args.toTypedArray())
        }
      }
      host.drain()
    }
    host.drain { calls.all { it.second.settled } }
    calls.filterNot { it.second.settled }.forEach { println("${it.first}: still pending") }
  }

  private fun javaScript(value: Any?): Any? = when (value) {
    is JSONArray -> List(value.length()) { javaScript(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
