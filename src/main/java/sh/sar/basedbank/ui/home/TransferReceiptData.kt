/*
 * Holds what a transfer receipt shows: shared fields, then fields prefixed mib, bml and mfaisa
 * that default to empty or zero, so callers fill only their bank's set.
 */
package sh.sar.basedbank.ui.home

/**
 * As a data class, equals and copy cover every field, including the unused bank-specific ones.
 */
data class TransferReceiptData(
    val bank: String,
    val amount: String,
    val currency: String,
    val fromLabel: String,
    val fromColorHex: String,
    val fromProfileImageHash: String? = null,
    val toLabel: String,
    val toAccount: String,
    val toBank: String,
    val remarks: String,
    val mibReferenceNo: String = "",
    val mibTransactionDate: String = "",
    val mibFromProfileName: String = "",
    val mibTransactionType: String = "",
    val bmlFromName: String = "",
    val bmlReference: String = "",
    val bmlTimestamp: String = "",
    val bmlMessage: String = "",
    val mfaisaTransactionType: String = "",
    val mfaisaFromName: String = "",
    val mfaisaFromMsisdn: String = "",
    val mfaisaToMsisdn: String = "",
    val mfaisaTimestamp: Long = 0L,
)
