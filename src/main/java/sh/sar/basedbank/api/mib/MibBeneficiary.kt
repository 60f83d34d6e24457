package sh.sar.basedbank.api.mib

/**
 * A beneficiary.
 * benefCategoryId refers to a MibBeneficiaryCategory.
 */
data class MibBeneficiary(
    val benefNo: String,
    val benefName: String,
    val benefNickName: String,
    val benefAccount: String,
    val benefType: String,
    val bankColor: String,
    val benefBankName: String,
    val bankCode: String,
    val benefStatus: String,
    val transferCyDesc: String,
    val customerImgHash: String?,
    val benefCategoryId: String,
    val profileId: String = ""
)
