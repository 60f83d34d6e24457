package sh.sar.basedbank.api.models

/**
 * One history row of any bank. `date` is "yyyy-MM-dd HH:mm:ss" or ISO with an offset; `source` is
 * "BML", "BML_CARD", "MIB", "FAHIPAY" or "MFAISA" and picks the avatar colour.
 */
data class BankTransaction(
    val id: String,
    val date: String,
    val description: String,
    val amount: Double,
    val currency: String,
    val counterpartyName: String?,
    val reference: String?,
    val accountNumber: String,
    val accountDisplayName: String,
    val source: String,
    val iconUrl: String? = null,
)
