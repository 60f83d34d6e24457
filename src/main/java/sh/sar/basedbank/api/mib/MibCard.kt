/*
 * Holds one MIB card's identifiers, masked number, status, type and holder details as immutable
 * strings.
 */
package sh.sar.basedbank.api.mib

/**
 * Only profileId has a default, so callers may omit it; every other field must be passed.
 */
data class MibCard(
    val cardId: String,
    val maskedCardNumber: String,
    val cardStatus: String,
    val cardType: String,
    val cardTypeDesc: String,
    val customerId: String,
    val phoneNumber: String,
    val cardHolderName: String,
    val loginTag: String,
    val profileId: String = "",
)
