package sh.sar.basedbank.api.mib

/**
 * Represents a bank account.
 */
data class MibAccount(
    val bank: String,
    val profileName: String,
    val profileType: String,
    val cifType: String = "",
    val accountNumber: String,
    val accountBriefName: String,
    val currencyName: String,
    val accountTypeName: String,
    val availableBalance: String,
    val currentBalance: String,
    val blockedAmount: String,
    val mvrBalance: String,
    val statusDesc: String,
    val profileImageHash: String?,
    val loginTag: String = "",
    val profileId: String = "",
    val internalId: String = ""
)
