/*
 * Looks up a typed account number or alias at BML and turns the JSON reply into a
 * BmlAccountValidation, or null on any failure. Both methods send an authenticated GET through one
 * shared client, using the session's bearer token and the common BML headers. Each reads the whole
 * body and then parses it. validateAccount reads a payload whose shape depends on validationType,
 * while verifyMibAccount reads a flat reply and sets trnType and validationType itself. The two
 * methods do not depend on each other, and JSON errors are caught and returned as null.
 */
package sh.sar.basedbank.api.bml

import okhttp3.Request
import org.json.JSONObject

/**
 * Validate account numbers and aliases at BML.
 */
class BmlValidateClient {

    /**
     * One client is built per instance and reused by both methods.
     */
    private val client = newBmlApiClient()

    // Returns a BmlAccountValidation if successful, else null
    fun validateAccount(session: BmlSession, input: String): BmlAccountValidation? {
        // The input goes into the URL path as given, without encoding, and execute() blocks the
        // calling thread until the reply arrives.
        val resp = client.newCall(
            Request.Builder()
                .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/validate/account/$input")
                .header("Authorization", "Bearer ${session.accessToken}")
                .header("User-Agent", BML_USER_AGENT)
                .header("x-app-version", BML_APP_VERSION)
                .header("Accept", "application/json")
                .build()
        ).execute()
        // A missing body yields null; string() reads the whole reply into memory before parsing.
        val body = resp.body?.string() ?: return null
        resp.close()

        return try {
            val root = JSONObject(body)
            // optBoolean gives false when success is absent, so such replies count as failures.
            if (!root.optBoolean("success")) return null
            val payload = root.optJSONObject("payload") ?: return null
            // trnType defaults to an empty string and is copied into either result shape.
            val trnType = payload.optString("trnType", "")

            // Alias results carry the account in CdtrAcct; everything else is flat in the payload
            val validationType = payload.optString("validationType", "")
            when (validationType) {
                "alias" -> {
                    // An alias reply without CdtrAcct makes the whole method return null.
                    val cdtrAcct = payload.optJSONObject("CdtrAcct") ?: return null
                    // The name is trimmed and alias left null; a blank FinInstnId becomes a null
                    // dhiraaguNumber, e.g. "" gives null.
                    BmlAccountValidation(
                        trnType = trnType,
                        validationType = "alias",
                        account = cdtrAcct.optString("Acct"),
                        rawInput = input,
                        name = payload.optString("contact_name").trim(),
                        alias = null,
                        currency = payload.optString("currency", "MVR"),
                        dhiraaguNumber = cdtrAcct.optString("FinInstnId").let { if (it.isBlank()) null else it },
                    )
                }
                else -> BmlAccountValidation(
                    trnType = trnType,
                    validationType = validationType,
                    account = payload.optString("account"),
                    rawInput = input,
                    name = payload.optString("name"),
                    alias = payload.optString("alias").let { if (it.isBlank() || it == "null") null else it },
                    currency = payload.optString("currency", "MVR"),
                )
            }
        } catch (_: Exception) { null }
    }

    // Verifies an MIB account through Favara; returns null if not successful
    fun verifyMibAccount(session: BmlSession, account: String): BmlAccountValidation? {
        // Same headers as validateAccount, with the account and the fixed MIB code in the path.
        val resp = client.newCall(Request.Builder()
            .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/favara/account-verification/$account/MIB")
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("Accept", "application/json")
            .build()).execute()
        val body = resp.body?.string() ?: return null
        resp.close()
        return try {
            val json = JSONObject(body)
            // Here success, account and name sit at the top level of the reply, not under a
            // payload.
            if (!json.optBoolean("success")) return null
            // trnType and validationType are fixed, currency is left empty, and a blank agnt
            // becomes a null dhiraaguNumber.
            BmlAccountValidation(
                trnType = "DOT",
                validationType = "MIB",
                account = json.optString("account"),
                rawInput = account,
                name = json.optString("name"),
                alias = null,
                currency = "",
                dhiraaguNumber = json.optString("agnt").let { if (it.isBlank()) null else it },
            )
        } catch (_: Exception) { null }
    }
}
