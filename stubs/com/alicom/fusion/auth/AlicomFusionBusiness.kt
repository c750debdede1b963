// Stand-in for the carrier sign-in SDK (a sign-in service, not served here): a plain flow with only the
// members that PellezoFusionAuthModule calls. No carrier is asked; callbacks come from its own thread.
package com.alicom.fusion.auth

import android.app.Activity
import android.content.Context
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import java.util.UUID
import java.util.concurrent.Executors

interface AlicomFusionAuthCallBack {
  fun onSDKTokenUpdate(): AlicomFusionAuthToken
  fun onSDKTokenAuthSuccess()
  fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken?, event: AlicomFusionEvent?)
  fun onVerifySuccess(token: String?, nodeName: String?, event: AlicomFusionEvent?)
  fun onHalfWayVerifySuccess(nodeName: String?, maskToken: String?, event: AlicomFusionEvent?, result: HalfWayVerifyResult?)
  fun onVerifyFailed(event: AlicomFusionEvent?, nodeName: String?)
  fun onTemplateFinish(event: AlicomFusionEvent?)
  fun onAuthEvent(event: AlicomFusionEvent?)
  fun onGetPhoneNumberForVerification(phone: String?, event: AlicomFusionEvent?): String
  fun onVerifyInterrupt(event: AlicomFusionEvent?)
}

/** Answers a halfway verification once. */
class HalfWayVerifyResult(private val answer: (Boolean) -> Unit) {
  private var answered = false

  fun verifyResult(approved: Boolean) {
    check(!answered) { "Halfway result already answered" }
    answered = true
    answer(approved)
  }
}

class AlicomFusionBusiness {
  private val sdkThread = Executors.newSingleThreadExecutor()
  @Volatile private var callback: AlicomFusionAuthCallBack? = null
  private var token: AlicomFusionAuthToken? = null
  private var runningTemplateId: String? = null

  fun initWithToken(context: Context, schemeCode: String, token: AlicomFusionAuthToken) {
    require(schemeCode.isNotEmpty()) { "Scheme code is empty" }
    this.token = token
  }

  fun setAlicomFusionAuthCallBack(callback: AlicomFusionAuthCallBack) {
    this.callback = callback
    token?.let(::checkToken)
  }

  fun updateToken(token: AlicomFusionAuthToken) {
    this.token = token
    checkToken(token)
  }

  fun startSceneWithTemplateId(activity: Activity, templateId: String) {
    synchronized(this) { runningTemplateId = templateId }
    if (activity.isFinishing) return post { onVerifyInterrupt(AlicomFusionEvent(INTERRUPTED)) }
    post { onAuthEvent(AlicomFusionEvent(OK)) }
    val maskToken = "***" + UUID.randomUUID().toString().takeLast(4)
    val result = HalfWayVerifyResult { approved -> finish(templateId, approved) }
    post { onHalfWayVerifySuccess(NODE_NAME, maskToken, AlicomFusionEvent(OK), result) }
  }

  fun continueSceneWithTemplateId(templateId: String, approved: Boolean) = finish(templateId, approved)

  fun stopSceneWithTemplateId(templateId: String) {
    if (end(templateId)) post { onTemplateFinish(AlicomFusionEvent(OK)) }
  }

  fun destory() {
    callback = null
    sdkThread.shutdown()
  }

  private fun checkToken(token: AlicomFusionAuthToken) = post {
    if (token.getAuthToken().isEmpty()) onSDKTokenAuthFailure(token, AlicomFusionEvent(TOKEN_INVALID)) else onSDKTokenAuthSuccess()
  }

  private fun finish(templateId: String, approved: Boolean) {
    if (!end(templateId)) return
    post {
      if (approved) onVerifySuccess(UUID.randomUUID().toString(), NODE_NAME, AlicomFusionEvent(OK))
      else onVerifyFailed(AlicomFusionEvent(VERIFY_FAILED), NODE_NAME)
      onTemplateFinish(AlicomFusionEvent(OK))
    }
  }

  /** Ends the scene of [templateId] if it is the running one. */
  @Synchronized private fun end(templateId: String) =
    (runningTemplateId == templateId).also { if (it) runningTemplateId = null }

  private fun post(callback: AlicomFusionAuthCallBack.() -> Unit) {
    if (this.callback != null) sdkThread.execute { this.callback?.callback() }
  }

  companion object {
    private const val NODE_NAME = "phoneVerify"
    private const val OK = "0"
    private const val TOKEN_INVALID = "1001"
    private const val INTERRUPTED = "1002"
    private const val VERIFY_FAILED = "1003"

    /** Which analytics SDK the real one brings along; the stand-in brings none. */
    fun useSDKSupplyUMSDK(supply: Boolean, channel: String) {}
  }
}
