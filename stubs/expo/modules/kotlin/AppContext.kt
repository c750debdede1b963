// Stand-in for the Expo module runtime (a host program, not served for the JVM): what the host uses to
// attach modules, call their functions with JavaScript values, and pass on events and lifecycle.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.util.concurrent.Executors
import kotlin.reflect.KType

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The JavaScript side of a call: settled once, then handed to [onSettled]. */
class PromiseImpl(private val onSettled: (PromiseImpl) -> Unit = {}) : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) = settle {
    this.code = code
    this.message = message
  }

  @Synchronized private fun settle(outcome: () -> Unit) {
    if (settled) return
    outcome()
    settled = true
    onSettled(this)
  }
}

class AppContext(var reactContext: Context?, var currentActivity: Activity?) {
  /** Receives each declared event a module sends: module name, event name, body. */
  var eventListener: (String, String, Bundle?) -> Unit = { _, _, _ -> }
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val main = Handler(Looper.getMainLooper())
  private val background = Executors.newCachedThreadPool()

  fun register(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = module to definition
  }

  /**
   * Calls a function with JavaScript values (numbers, strings, booleans, lists). A Function settles
   * the promise at once; an AsyncFunction runs on its queue and settles it with what it returns,
   * unless it takes the promise itself.
   */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val definition = modules[module]?.second?.functions?.get(function)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function", null)
    val run = Runnable {
      try {
        val takesPromise = definition.types.any { it.classifier == Promise::class }
        val values = definition.types.mapIndexed { index, type ->
          if (type.classifier == Promise::class) promise else convert(args[index], type)
        }
        val result = definition.body(values)
        if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (error: CodedException) {
        promise.reject(error.code, error.message, error)
      } catch (error: Exception) {
        promise.reject("ERR_UNEXPECTED", error.message ?: error.toString(), error)
      }
    }
    when {
      !definition.async -> run.run()
      definition.queue == Queues.MAIN -> main.post(run)
      else -> background.execute(run)
    }
  }

  private fun convert(value: Any?, type: KType): Any? = when (type.classifier) {
    Int::class -> (value as Number).toInt()
    List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
    else -> value
  }

  fun emit(module: Module, name: String, body: Bundle?) {
    val definition = modules.values.first { it.first === module }.second
    if (name in definition.events) eventListener(definition.name, name, body)
  }

  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) =
    modules.values.forEach { it.second.onActivityResult(activity, payload) }

  fun onActivityDestroys() = modules.values.forEach { it.second.onActivityDestroys() }

  fun onDestroy() {
    modules.values.forEach { it.second.onDestroy() }
    background.shutdown()
  }
}
