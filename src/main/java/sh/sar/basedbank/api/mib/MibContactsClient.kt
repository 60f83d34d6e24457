package sh.sar.basedbank.api.mib

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.api.models.BankContactCategory

/**
 * Client for MIB beneficiaries on the web-view AJAX channel. It only gets a session, so it cannot
 * use the encrypted faisanet channel; the profile is whichever one the session last switched to.
 */
class MibContactsClient {

    private val BASE_WV_URL = "https://faisamobilex-wv.mib.com.mv"

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * xxid goes out under two cookie names. The nonce cookie carries the session's nonceGenerator.
     */
    private fun cookieHeader(session: MibSession) =
        "mbmodel=IOS-1.0; xxid=${session.xxid}; IBSID=${session.xxid}; mbnonce=${session.nonceGenerator}; time-tracker=597"

    /**
     * Posts the form and returns the JSON reply, or null when the body is not JSON. 419 means the
     * session expired and is thrown so the caller can log in again.
     */
    private fun post(session: MibSession, path: String, form: FormBody): JSONObject? {
        // The headers match an AJAX call from the bank's beneficiary page in the web view.
        val request = Request.Builder().url("$BASE_WV_URL/$path").post(form)
            .header("Cookie", cookieHeader(session))
            .header("User-Agent", "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/129.0.6668.70 Mobile Safari/537.36")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Accept", "*/*")
            .header("Origin", BASE_WV_URL)
            .header("Referer", "$BASE_WV_URL/beneficiary")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 419) throw SessionExpiredException()
            // An empty or non-JSON body gives null instead of throwing. Status codes other than
            // 419 are not checked, so a JSON error body is returned as it is.
            return try { JSONObject(response.body?.string() ?: "") } catch (_: Exception) { null }
        }
    }

    /** An unsuccessful reply gives an empty list, like the other list calls of this bank. */
    fun fetchContacts(session: MibSession): List<BankContact> {
        // Rows 1 to 500 are asked for in one request. Beneficiaries past the 500th are not
        // fetched.
        val form = FormBody.Builder().add("start", "1").add("end", "500").add("includeCount", "1").build()
        val json = post(session, "ajaxBeneficiary/fetchBeneficiaries", form) ?: return emptyList()
        if (!json.optBoolean("success")) return emptyList()
        val arr = json.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // customerImgHash that is blank or the text "null" becomes null, so only a real hash
            // leads to an image fetch.
            BankContact(
                benefNo = o.optString("benefNo"),
                benefName = o.optString("benefName"),
                benefNickName = o.optString("benefNickName"),
                benefAccount = o.optString("benefAccount"),
                benefType = o.optString("benefType"),
                bankColor = o.optString("bankColor"),
                benefBankName = o.optString("benefBankName"),
                bankCode = o.optString("bankCode"),
                benefStatus = o.optString("benefStatus"),
                transferCyDesc = o.optString("transferCyDesc"),
                customerImgHash = o.optString("customerImgHash").takeIf { it.isNotBlank() && it != "null" },
                benefCategoryId = o.optString("benefCategoryId"),
            )
        }
    }

    /**
     * Takes an empty form. A missing numBenef reads as 0, and an unsuccessful reply gives an empty
     * list.
     */
    fun fetchCategories(session: MibSession): List<BankContactCategory> {
        val json = post(session, "ajaxBeneficiary/fetchCategories", FormBody.Builder().build()) ?: return emptyList()
        if (!json.optBoolean("success")) return emptyList()
        val arr = json.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            BankContactCategory(id = o.optString("id"), categoryName = o.optString("categoryName"), numBenef = o.optInt("numBenef"))
        }
    }

    /**
     * False when the reply is not JSON or lacks success. A 419 still throws
     * SessionExpiredException.
     */
    fun deleteContact(session: MibSession, benefNo: String): Boolean =
        post(session, "ajaxBeneficiary/deleteBeneficiary", FormBody.Builder().add("benefNo", benefNo).build())
            ?.optBoolean("success") ?: false

    /**
     * Adds a beneficiary to the profile the session is on. transferCy is the numeric currency code
     * the transfer calls use ("462" MVR, "840" USD); an empty categoryId leaves it uncategorised.
     */
    fun addContact(session: MibSession, account: String, nickName: String, categoryId: String, transferCy: String): Boolean =
        post(session, "ajaxBeneficiary/addBeneficiary", FormBody.Builder()
            .add("benefAccount", account)
            .add("benefNickName", nickName)
            .add("benefCategoryId", categoryId)
            .add("transferCy", transferCy)
            .build())?.optBoolean("success") ?: false

    /** The Base64 image of a beneficiary, or null when it has none. */
    fun fetchProfileImageBase64(session: MibSession, hash: String): String? {
        val json = post(session, "ajaxBeneficiary/getBeneficiaryImage", FormBody.Builder().add("imageHash", hash).build())
        if (json == null || !json.optBoolean("success")) return null
        // A blank image counts as none, the same as a missing data object.
        return json.optJSONObject("data")?.optString("image")?.takeIf { it.isNotBlank() }
    }
}
