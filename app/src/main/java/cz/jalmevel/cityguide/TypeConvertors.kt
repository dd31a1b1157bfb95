/*
 * Maps JSON strings to SMSInfo and PaymentInfo. Null input or JSON that cannot be parsed gives
 * null, and missing or empty fields become null.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.cityguide.utils.SMSInfo
import org.json.JSONObject

/** Reads the JSON that payment attributes hold; null when it cannot be read. */
class TypeConvertors {
    fun smsFromJson(json: String?): SMSInfo? = read(json) { SMSInfo(it.text("phone"), it.text("text"), it.text("message")) }

    fun paymentFromJson(json: String?): PaymentInfo? = read(json) {
        PaymentInfo(it.text("account"), it.text("amount"), it.text("currency"), it.text("message"), it.text("vs"))
    }

    private fun <T> read(json: String?, map: (JSONObject) -> T): T? = json?.let { runCatching { map(JSONObject(it)) }.getOrNull() }

    /**
     * optString returns an empty string for a missing key, so missing and empty fields both become
     * null.
     */
    private fun JSONObject.text(name: String): String? = optString(name).takeIf { it.isNotEmpty() }
}
