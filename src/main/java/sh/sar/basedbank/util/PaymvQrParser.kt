/*
 * Reads payment QR strings made of tag-length-value records, each a two-character tag, a two-digit
 * decimal length and that many characters, some values nesting further records. parse maps
 * top-level and nested tags into PaymvQrData. bmlQrPayTarget and bmlPayRequestKey reuse the same
 * decoding to pick a payable target and a request key from a nested reference.
 */
package sh.sar.basedbank.util

object PaymvQrParser {

    /**
     * Any exception yields null; otherwise a result is always returned, with every field null for
     * text holding no records. An amount of *** counts as absent.
     */
    fun parse(raw: String): PaymvQrData? {
        return try {
            val topTags = parseTlv(raw)

            val field26 = topTags["26"]
            val nestedTags26 = field26?.let(::parseTlv) ?: emptyMap()

            val field62 = topTags["62"]
            val nestedTags62 = field62?.let(::parseTlv) ?: emptyMap()

            PaymvQrData(
                accountNumber = nestedTags26["03"],
                amount = topTags["54"]?.takeIf { it != "***" },
                purpose = nestedTags62["08"],
                merchantName = topTags["59"],
            )
        } catch (_: Exception) {
            null
        }
    }

    private const val BML_POS_DOMAIN = ""
    private const val BML_GATEWAY_PREFIX = ""

    private const val BML_EBANKING_PREFIX = "https://ebanking.bankofmaldives.com.mv/qrpay/"

    fun bmlQrPayTarget(raw: String): String? {
        if (raw.startsWith(BML_GATEWAY_PREFIX)) return raw
        if (raw.startsWith(BML_EBANKING_PREFIX)) return raw
        val ref = bmlQrReference(raw) ?: return null
        if (ref.startsWith("https://")) {
            return if (ref.startsWith(BML_GATEWAY_PREFIX)) ref else null
        }
        val domain = supplementaryDomain(raw)
        return if (domain?.startsWith(BML_POS_DOMAIN) == true) raw else null
    }

    private fun supplementaryDomain(raw: String): String? = try {
        val topTags = parseTlv(raw)
        val tagValue80 = topTags["80"] ?: return null
        parseTlv(tagValue80)["00"]
    } catch (_: Exception) { null }

    /**
     * Follows tag 35, then its sub-tag 20, then sub-tag 01; a blank or missing value, or any parse
     * failure, gives null.
     */
    private fun bmlQrReference(raw: String): String? = try {
        val topTags = parseTlv(raw)
        val field35 = topTags["35"]?.let(::parseTlv) ?: return null
        val merchantAccountInfo = field35["20"]?.let(::parseTlv)
        merchantAccountInfo?.get("01")?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    /**
     * Targets that are https URLs serve as their own key; otherwise the nested reference is used,
     * or the target itself when none is found.
     */
    fun bmlPayRequestKey(target: String): String {
        if (target.startsWith("https://")) return target
        return bmlQrReference(target) ?: target
    }

    /**
     * For example, 5403100 yields tag 54 with value 100. Reading stops at a non-numeric length or
     * a value running past the end, keeping earlier records; a repeated tag keeps its last value.
     */
    private fun parseTlv(data: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        var index = 0
        while (index + 4 <= data.length) {
            val tag = data.substring(index, index + 2)
            val lengthStr = data.substring(index + 2, index + 4)
            val length = lengthStr.toIntOrNull() ?: break
            index += 4
            if (index + length > data.length) break
            result[tag] = data.substring(index, index + length)
            index += length
        }
        return result
    }
}
