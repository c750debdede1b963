// Stand-in for the carrier sign-in SDK (a sign-in service, not served here): the token it runs with.
package com.alicom.fusion.auth.token

class AlicomFusionAuthToken {
  private var value = ""

  fun setAuthToken(authToken: String) { value = authToken }

  fun getAuthToken() = value
}
