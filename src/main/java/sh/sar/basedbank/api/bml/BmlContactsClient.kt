package sh.sar.basedbank.api.bml

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import sh.sar.basedbank.api.models.BankContact

/**
 * BML beneficiary (payee) contacts client.
 *
 * GET  api/mobile/contacts          → { "payload": [...], "success": true|false }
 * POST api/mobile/contacts          → { contact_type, account, alias, currency?, name?, swift? }
 * POST api/mobile/contacts/{id}     → { "_method": "delete" }
 *
 * Contact fields read:
 *   id         int    – BML-native id
 *   account    string – account number
 *   name       string – contact holder name
 *   alias      string – user-assigned label
 *   currency   string – defaults to "MVR"
 *   status     string – defaults to "S"
 */
internal class BmlContactsClient {

    private val client = newBmlApiClient()

    /**
     * Returns an empty list when there is no body or when the server reports success false;
     * malformed JSON throws from parseContacts.
     */
    fun fetchContacts(session: BmlSession, loginId: String): List<BankContact> {
        val response = client.newCall(
            bmlApiRequest(session, "$BML_BASE_URL/api/mobile/contacts")
        ).execute()
        return response.body?.string()?.let {
            // Closed before parsing so the response is released even if parsing throws; when body
            // is null the response is not closed here.
            response.close()
            parseContacts(it, loginId)
        } ?: emptyList()
    }

    /**
     * Save a new payee.
     *
     * @param contactType contact type sent as contact_type.
     * @param account     account number.
     * @param alias       user-assigned label (shown in the app).
     * @param currency    optional currency.
     * @param name        optional contact holder name.
     * @param swift       optional SWIFT code.
     * @return `true` if BML confirmed the save.
     */
    fun saveContact(
        session: BmlSession,
        contactType: String,
        account: String,
        alias: String,
        currency: String? = null,
        name: String? = null,
        swift: String? = null,
    ): Boolean {
        val body = JSONObject().apply {
            put("contact_type", contactType)
            put("account", account)
            put("alias", alias)
            // Optional fields are left out of the JSON entirely when null, rather than being sent
            // as null.
            currency?.let { put("currency", it) }
            name?.let { put("name", it) }
            swift?.let { put("swift", it) }
        }
        val response = client.newCall(
            Request.Builder()
                .url("$BML_BASE_URL/api/mobile/contacts")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer ${session.accessToken}")
                .header("User-Agent", BML_USER_AGENT)
                .header("x-app-version", BML_APP_VERSION)
                .header("Accept", "application/json")
                .build()
        ).execute()
        // No body or unparseable JSON both count as a failed save.
        return response.body?.string()?.let {
            response.close()
            try { JSONObject(it).optBoolean("success") } catch (_: Exception) { false }
        } ?: false
    }

    /**
     * Delete a saved payee by its BML id.
     * Endpoint uses method spoofing: POST with { "_method": "delete" }.
     */
    fun deleteContact(session: BmlSession, contactId: String): Boolean {
        // Sent as a POST carrying _method, so no DELETE verb is used on the wire.
        val body = """{"_method":"delete"}"""
        val response = client.newCall(
            Request.Builder()
                .url("$BML_BASE_URL/api/mobile/contacts/$contactId")
                .post(body.toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer ${session.accessToken}")
                .header("User-Agent", BML_USER_AGENT)
                .header("x-app-version", BML_APP_VERSION)
                .header("accept", "application/json")
                .build()
        ).execute()
        return response.body?.string()?.let {
            response.close()
            try { JSONObject(it).optBoolean("success") } catch (_: Exception) { false }
        } ?: false
    }

    private fun parseContacts(json: String, loginId: String): List<BankContact> {
        val obj = JSONObject(json)
        // A response with success false or no payload array yields no contacts rather than an
        // error.
        if (!obj.optBoolean("success")) return emptyList()
        val array = obj.optJSONArray("payload") ?: return emptyList()
        val list = mutableListOf<BankContact>()
        for (i in 0 until array.length()) {
            val c = array.getJSONObject(i)
            val account = c.optString("account", "")
            // Entries with no account number are skipped, since an account is required to pay a
            // contact.
            if (account.isBlank()) continue
            list.add(
                BankContact(
                    "bml_${c.optInt("id")}",
                    c.optString("name"),
                    c.optString("alias", c.optString("name")),
                    account,
                    "I",
                    "#0066A1",
                    "Bank of Maldives",
                    "",
                    c.optString("status", "S"),
                    c.optString("currency", "MVR"),
                    null,
                    "BML",
                    loginId,
                )
            )
        }
        return list
    }
}
