package sh.sar.basedbank.api.mib

/**
 * A beneficiary category/group.
 */
data class MibBeneficiaryCategory(
    val id: String,
    val categoryName: String,
    val numBenef: Int
)
