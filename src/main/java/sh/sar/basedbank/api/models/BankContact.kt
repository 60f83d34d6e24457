package sh.sar.basedbank.api.models

// ── Contacts ──────────────────────────────────────────────────────────────────

data class BankContact(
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
    val profileId: String = "",
)
