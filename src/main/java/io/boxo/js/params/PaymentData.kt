/*
 * Carries a payment between JSON and Kotlin: toPaymentData reads incoming fields with fallbacks,
 * and toJson writes every field back, including status and hostappOrderId.
 */
package io.boxo.js.params

import io.boxo.utils.toMap
import org.json.JSONObject

class PaymentData(
    var transactionToken: String,
    var miniappOrderId: String,
    var amount: Double,
    var currency: String,
    var status: String = "",
    var hostappOrderId: String = "",
    var extraParams: Map<String, Any>?,
) {

    internal fun toJson(): String {
        return JSONObject().also { json ->
            json.put("miniappOrderId", miniappOrderId)
            json.put("hostappOrderId", hostappOrderId)
            json.put("amount", amount)
            json.put("currency", currency)
            json.put("status", status)
            json.put("transactionToken", transactionToken)
            // The extraParams key is left out entirely when the map is null.
            extraParams?.let { extraParams ->
                json.put("extraParams", JSONObject(extraParams))
            }
        }.toString()
    }
}

/**
 * A missing or unreadable field becomes an empty string or 0.0 rather than an error, and status
 * and hostappOrderId keep their empty defaults.
 */
internal fun JSONObject.toPaymentData() = PaymentData(
    transactionToken = runCatching { getString("transactionToken") }.getOrDefault(""),
    miniappOrderId = runCatching { getString("miniappOrderId") }.getOrDefault(""),
    amount = runCatching { getDouble("amount") }.getOrDefault(0.0),
    currency = runCatching { getString("currency") }.getOrDefault(""),
    extraParams = runCatching {
        // If extraParams is absent or not an object, getJSONObject throws and the property becomes
        // null.
        getJSONObject("extraParams")!!.let { jsonObject ->
            jsonObject.toMap()
        }
    }.getOrNull()
)
