/*
 * Bridges a native fusion-auth SDK to an Expo module. JavaScript calls initialize first, then
 * start with a template id, and after that updateToken, continueScene, stop or destroy; all of
 * these run on the main queue. SDK callbacks are moved onto the main thread and sent as "onEvent"
 * bundles carrying a type and optional fields. The business instance, current template id, pending
 * halfway result and auth token are shared between the functions and the callbacks. start and
 * updateToken throw until initialize has succeeded.
 */
package expo.modules.jingweifusionauth

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.alicom.fusion.auth.AlicomFusionAuthCallBack
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.HalfWayVerifyResult
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.token.AlicomFusionAuthToken

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PellezoFusionAuthModule : Module() {
  private var business: AlicomFusionBusiness? = null
  /**
   * Set by onHalfWayVerifySuccess and used once by continueScene. It is cleared on template
   * finish, on interrupt, when the current template is stopped, and by destroyInternal.
   */
  private var pendingHalfwayResult: HalfWayVerifyResult? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * onSDKTokenUpdate reads this directly rather than through onMainThread, so the read may happen
   * on whatever thread the SDK calls from.
   */
  @Volatile private var authToken = ""
  private var schemeCode = ""
  private var currentTemplateId = ""

  private val callback: AlicomFusionAuthCallBack = object : AlicomFusionAuthCallBack {
    // Returns the token last stored by initialize or updateToken, or an empty token after
    // destroyInternal.
    override fun onSDKTokenUpdate(): AlicomFusionAuthToken {
      val token = AlicomFusionAuthToken()
      token.setAuthToken(authToken)
      return token
    }

    override fun onSDKTokenAuthSuccess() {
      onMainThread { emit("tokenAuthSuccess") }
    }

    override fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken?, event: AlicomFusionEvent?) {
      onMainThread { emit("tokenAuthFailure", event = event) }
    }

    override fun onVerifySuccess(token: String?, nodeName: String?, event: AlicomFusionEvent?) {
      onMainThread { emit("verifySuccess", token = token, nodeName = nodeName, event = event) }
    }

    override fun onHalfWayVerifySuccess(
      nodeName: String?,
      maskToken: String?,
      event: AlicomFusionEvent?,
      result: HalfWayVerifyResult?
    ) {
      onMainThread {
        pendingHalfwayResult = result
        emit("halfwayVerifySuccess", token = maskToken, nodeName = nodeName, event = event)
      }
    }

    override fun onVerifyFailed(event: AlicomFusionEvent?, nodeName: String?) {
      onMainThread { emit("verifyFailed", nodeName = nodeName, event = event) }
    }

    override fun onTemplateFinish(event: AlicomFusionEvent?) {
      onMainThread {
        pendingHalfwayResult = null
        emit("templateFinish", event = event)
      }
    }

    override fun onAuthEvent(event: AlicomFusionEvent?) {
      onMainThread { emit("authEvent", event = event) }
    }

    // Always answers with an empty string.
    override fun onGetPhoneNumberForVerification(phone: String?, event: AlicomFusionEvent?): String = ""

    override fun onVerifyInterrupt(event: AlicomFusionEvent?) {
      onMainThread {
        pendingHalfwayResult = null
        emit("verifyInterrupt", event = event)
        val instance = business
        val templateId = currentTemplateId
        if (instance != null && templateId.isNotEmpty()) {
          // The stop is posted as a later message. It runs only if no destroy, re-initialize or
          // new start has replaced the instance or template in the meantime, so a stale interrupt
          // does not stop a newer scene.
          mainHandler.post {
            if (business === instance && currentTemplateId == templateId) {
              stopScene(instance, templateId)
            }
          }
        }
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("PellezoFusionAuth")
    Events("onEvent")

    AsyncFunction("initialize") { schemeCodeValue: String, initialToken: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("Native context unavailable")
      // Any earlier instance is torn down first, so re-initializing never leaves an older instance
      // running.
      destroyInternal()
      schemeCode = schemeCodeValue
      authToken = initialToken
      AlicomFusionBusiness.useSDKSupplyUMSDK(false, "umeng")
      val token = AlicomFusionAuthToken()
      token.setAuthToken(initialToken)
      val instance = AlicomFusionBusiness()
      // The instance is assigned before initWithToken so the catch block's destroyInternal can
      // destroy a half-initialized instance.
      business = instance
      try {
        instance.initWithToken(context, schemeCode, token)
        instance.setAlicomFusionAuthCallBack(callback)
      } catch (error: Throwable) {
        destroyInternal()
        throw error
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("start") { templateId: String ->
      val activity = appContext.currentActivity ?: throw IllegalStateException("Current Activity unavailable")
      val instance = business ?: throw IllegalStateException("FusionAuth is not initialized")
      try {
        instance.startSceneWithTemplateId(activity, templateId)
      } catch (error: Throwable) {
        // A best-effort stop; the rethrow rejects the JavaScript promise.
        stopScene(instance, templateId)
        throw error
      }
      // The id is recorded only after a successful start, so a failed start keeps the previous id.
      currentTemplateId = templateId
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("updateToken") { token: String ->
      val instance = business ?: throw IllegalStateException("FusionAuth is not initialized")
      // Stored so later onSDKTokenUpdate requests return this token as well.
      authToken = token
      val authToken = AlicomFusionAuthToken()
      authToken.setAuthToken(token)
      instance.updateToken(authToken)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("continueScene") { approved: Boolean ->
      val result = pendingHalfwayResult
      pendingHalfwayResult = null
      if (result != null) {
        result.verifyResult(approved)
      } else {
        business?.continueSceneWithTemplateId(currentTemplateId, approved)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") { templateId: String ->
      business?.stopSceneWithTemplateId(templateId)
      // State is cleared only when the stopped id is the current one; stopping any other id leaves
      // the current state intact.
      if (currentTemplateId == templateId) {
        currentTemplateId = ""
        pendingHalfwayResult = null
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("destroy") {
      destroyInternal()
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      // OnDestroy may run off the main thread, while every other state change happens on main, so
      // teardown is posted there.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        destroyInternal()
      } else {
        mainHandler.post { destroyInternal() }
      }
    }
  }

  /**
   * Keeps only integers of one to nine digits with an optional minus sign. For example, "-1001"
   * passes, while "12a" or "1234567890" give null and the key is left out.
   */
  private fun sanitizedCode(value: Any?): String? {
    if (value == null) return null
    val text = value.toString()
    return if (Regex("-?[0-9]{1,9}").matches(text)) text else null
  }

  private fun emit(
    type: String,
    token: String? = null,
    nodeName: String? = null,
    event: AlicomFusionEvent? = null
  ) {
    // Events arriving after destroyInternal are dropped.
    if (business == null) return
    val payload = Bundle().apply {
      putString("type", type)
      token?.let { putString("token", it) }
      nodeName?.let { putString("nodeName", it) }
      sanitizedCode(event?.errorCode)?.let { putString("errorCode", it) }
      sanitizedCode(event?.innerCode)?.let { putString("innerCode", it) }
    }
    sendEvent("onEvent", payload)
  }

  /**
   * Runs the block inline when already on main; otherwise it runs later from the queue.
   */
  private fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
  }

  private fun stopScene(instance: AlicomFusionBusiness, templateId: String) {
    // Any exception from the stop is swallowed.
    runCatching { instance.stopSceneWithTemplateId(templateId) }
  }

  private fun destroyInternal() {
    pendingHalfwayResult = null
    val instance = business
    // The field is cleared before stopping, so events raised during the stop or destroy are
    // dropped by emit.
    business = null
    if (instance != null) {
      if (currentTemplateId.isNotEmpty()) stopScene(instance, currentTemplateId)
      runCatching { instance.destory() }
    }
    currentTemplateId = ""
    authToken = ""
  }
}
