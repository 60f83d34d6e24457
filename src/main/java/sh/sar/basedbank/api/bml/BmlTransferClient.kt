/*
 * Runs a two-step transfer against one endpoint. initiateTransfer posts the transfer details with
 * a channel and reports whether the server accepted them and moved on to OTP. confirmTransfer then
 * posts the same details plus the OTP and returns a BmlTransferResult. Both build the body the
 * same way and send the session's bearer token and app headers, so the two calls should carry
 * matching accounts, amount, type, currency, bank and channel. A bad reply body never throws here
 * and is reported through the return value, but network errors from OkHttp's execute still
 * propagate to the caller.
 */
package sh.sar.basedbank.api.bml

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BmlTransferClient {
    private val client = newBmlApiClient()

    /**
     * Returns true only when the reply parses with success true and code 22, so
     * {"success":true,"code":0} gives false, as do a missing body and unparseable text.
     */
    fun initiateTransfer(
        session: BmlSession,
        debitAccount: String,
        creditAccount: String,
        amount: Double,
        transferType: String,
        currency: String,
        bank: String? = null,
        channel: String = "token"
    ): Boolean {
        val body = JSONObject()
        body.put("debitAccount", debitAccount)
        body.put("creditAccount", creditAccount)
        body.put("debitAmount", amount)
        body.put("transfertype", transferType)
        body.put("currency", currency)
        body.put("channel", channel)
        // A null bank leaves the key out entirely rather than sending JSON null.
        if (bank != null) body.put("bank", bank)

        val request = Request.Builder()
            .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/transfer")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: return false
            return try {
                val json = JSONObject(text)
                json.optBoolean("success") && json.optInt("code") == 22
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Remarks are sent only when not blank, so "   " is dropped.
     */
    fun confirmTransfer(
        session: BmlSession,
        debitAccount: String,
        creditAccount: String,
        amount: Double,
        transferType: String,
        currency: String,
        otp: String,
        remarks: String = "",
        bank: String? = null,
        channel: String = "token"
    ): BmlTransferResult {
        val body = JSONObject()
        body.put("debitAccount", debitAccount)
        body.put("creditAccount", creditAccount)
        body.put("debitAmount", amount)
        body.put("transfertype", transferType)
        body.put("currency", currency)
        body.put("channel", channel)
        body.put("otp", otp)
        if (remarks.isNotBlank()) body.put("remarks", remarks)
        if (bank != null) body.put("bank", bank)

        val request = Request.Builder()
            .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/transfer")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string()
                ?: return BmlTransferResult(false, errorMessage = "No response")

            return try {
                val json = JSONObject(text)
                if (!json.optBoolean("success")) {
                    // org.json's optString turns a JSON null payload into the text "null", hence
                    // that check; the error falls back from payload to message to "Transfer
                    // failed".
                    val error = json.optString("payload").takeIf { it.isNotBlank() && it != "null" }
                        ?: json.optString("message").takeIf { it.isNotBlank() }
                        ?: "Transfer failed"
                    BmlTransferResult(false, errorMessage = error)
                } else {
                    // A success reply without a payload object still counts as success, with empty
                    // reference and timestamp.
                    val payload = json.optJSONObject("payload")
                    BmlTransferResult(
                        success = true,
                        reference = payload?.optString("reference") ?: "",
                        timestamp = payload?.optString("timestamp") ?: "",
                        message = json.optString("message")
                    )
                }
            } catch (e: Exception) {
                // Any exception while parsing, such as a reply that is not a JSON object, becomes
                // a failed result instead of propagating.
                BmlTransferResult(false, errorMessage = "Parse error")
            }
        }
    }
}
