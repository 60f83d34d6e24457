/*
 * One wallet pocket built from a pocketSummaryDetailsArrayDTO entry, with blank strings, MVR and
 * 0.0 filling absent fields.
 */
package sh.sar.basedbank.api.mfaisa

data class MfaisaPocket(
    val pocketId: String,
    val pocketType: String,
    val pocketValueType: String,
    val nickname: String,
    val currency: String,
    val balance: Double,
    val isDefault: Boolean,
    val isSecondary: Boolean,
    val statusType: String,
    val displayName: String,
)
