// Stand-in for the Expo module runtime (a host program, not served for the JVM): the module class and
// the definition DSL, with only the members that the Pellezo modules call.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle?) = appContext.emit(this, name, body)
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** A function callable from JavaScript: its argument types, and a body taking the converted values. */
class FunctionDefinition(val types: List<KType>, val async: Boolean, val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData {
  var name = ""
  val events = mutableSetOf<String>()
  val functions = mutableMapOf<String, FunctionDefinition>()
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  var onActivityDestroys: () -> Unit = {}
  var onDestroy: () -> Unit = {}
}

class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }

  fun Events(vararg names: String) { data.events += names }

  fun define(name: String, async: Boolean, types: List<KType>, body: (List<Any?>) -> Any?) =
    FunctionDefinition(types, async, body).also { data.functions[name] = it }

  inline fun <R> Function(name: String, crossinline body: () -> R) =
    define(name, false, emptyList()) { body() }

  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) =
    define(name, true, emptyList()) { body() }

  // An extension, so that a body without parameters resolves to the member above.
  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) = define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { data.onActivityResult = body }

  fun OnActivityDestroys(body: () -> Unit) { data.onActivityDestroys = body }

  fun OnDestroy(body: () -> Unit) { data.onDestroy = body }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).data
