package sh.sar.basedbank.api.bml

/**
 * Destination account details resolved for a BML transfer.
 */
data class BmlAccountValidation(
    val trnType: String,
    val validationType: String,
    val account: String,
    val rawInput: String,
    val name: String,
    val alias: String?,
    val currency: String,
    val dhiraaguNumber: String? = null,
)
