// Stand-in for the carrier sign-in SDK (a sign-in service, not served here): what a callback reports.
package com.alicom.fusion.auth.error

class AlicomFusionEvent(val errorCode: String?, val innerCode: String? = null)
