/*
 * Collects saved favourite numbers from four Fahipay favourites pages into labelled groups.
 * fetchContacts walks a fixed list of category id, label and page key, requests each page with the
 * session headers, reads the JSON object keyed by that page key, and turns each entry whose number
 * parses as a phone number into a BankContact tagged with the category. A page that has no body,
 * lacks the object, throws or holds no phone numbers adds no group, so the result can be empty and
 * follows the list's order.
 */
package sh.sar.basedbank.api.fahipay

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.AccountInputParser

class FahipayContactsClient {

    private val BASE_URL = "https://fahipay.mv"
    private val UA = "okhttp/4.12.0"

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Fetches favourite contact groups (Raastas, Reload, Bill payments).
     * Only phone-number contacts are included.
     * Pages that fail are skipped.
     */
    fun fetchContacts(session: FahipaySession): List<FahipayContactGroup> {
        // Each triple is (category id stored on contacts and group, display label, page key used
        // both in the query string and as the key of the object in the response).
        val configs = listOf(
            Triple("FAHIPAY_RAASTAS",       "Raastas",       "ooredooraastas"),
            Triple("FAHIPAY_RELOAD",        "Reload",        "dhiraagureload"),
            Triple("FAHIPAY_OOREDOO_BILL",  "Ooredoo Bill",  "ooredoobillpay"),
            Triple("FAHIPAY_DHIRAAGU_BILL", "Dhiraagu Bill", "dhiraagubillpay")
        )

        val result = mutableListOf<FahipayContactGroup>()

        for ((categoryId, label, pageKey) in configs) {
            try {
                val resp = client.newCall(
                    Request.Builder()
                        .url("$BASE_URL/api/app/favs/?page=$pageKey&lang=en")
                        .header("authid", session.authId)
                        .header("Cookie", "__Secure-sess=${session.sessionCookie}")
                        .header("User-Agent", UA)
                        .build()
                ).execute()

                // A missing body or category object moves on to the next page instead of failing
                // the whole fetch.
                val body = resp.body?.string() ?: continue
                resp.close()

                val root = JSONObject(body)
                val categoryObj = root.optJSONObject(pageKey) ?: continue

                val contacts = mutableListOf<BankContact>()
                val keys = categoryObj.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    val entry = categoryObj.getJSONObject(id)
                    val number = entry.optString("number")
                    // A blank name falls back to the number, so every contact has text to show.
                    val name   = entry.optString("name").trim().ifBlank { number }
                    // Only phone-number contacts are kept.
                    if (AccountInputParser.detect(number) != AccountInputParser.InputType.PHONE) continue
                    contacts.add(BankContact(
                        "fp_${pageKey}_$number",
                        "",
                        name,
                        number,
                        "FAHIPAY",
                        "#FF6B00",
                        label,
                        "",
                        "",
                        "",
                        null,
                        categoryId,
                        ""
                    ))
                }

                // A page whose entries were all non-phone numbers adds no group.
                if (contacts.isNotEmpty()) {
                    result.add(FahipayContactGroup(categoryId, label, contacts))
                }
            } catch (_: Exception) {
                // Silently skip failed pages
            }
        }

        return result
    }
}
