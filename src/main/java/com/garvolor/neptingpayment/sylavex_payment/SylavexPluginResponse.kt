package com.garvolor.neptingpayment.sylavex_payment

/** The reply of a plugin call, as Dart receives it */
class SylavexPluginResponse(val success: Boolean, val data: Map<String, Any?>) {

    fun toMap(): Map<String, Any?> = mapOf("success" to success, "data" to data)
}
