package sh.sar.basedbank.api.mib

/**
 * Result of a freeze / unfreeze action on a debit card.
 */
data class MibCardActionResult(
    val success: Boolean,
    val message: String,
    val currentStatusCode: String
)
