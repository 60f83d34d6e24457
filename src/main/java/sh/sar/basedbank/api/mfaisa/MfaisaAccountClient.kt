package sh.sar.basedbank.api.mfaisa

import java.util.Locale
import sh.sar.basedbank.api.models.BankAccount

/**
 * Shapes the wallet data M-Faisa's login response already carries into [BankAccount]s — one per
 * pocket. Purely local; no network calls are made here.
 */
object MfaisaAccountClient {

    /**
     * Builds one account per pocket, in pocket order; an empty pocket list gives an empty list.
     * Every account shares the profile's subscriberId and walletId.
     */
    fun buildAccounts(result: MfaisaLoginResult, loginTag: String): List<BankAccount> {
        val ownerName = result.profile.name.ifBlank { "M-Faisa" }
        return result.pockets.map { pocket ->
            val balStr = String.format(Locale.US, "%.2f", pocket.balance)
            // Only the exact value "PAYPAL_USD" selects the PayPal type; any other pocket value
            // type, including a blank one, maps to plain "MFAISA".
            val type = if (pocket.pocketValueType == "PAYPAL_USD") "MFAISA_PAYPAL" else "MFAISA"
            BankAccount(
                bank = "MFAISA",
                profileName = ownerName,
                accountNumber = pocket.pocketId,
                accountBriefName = pocket.nickname.ifBlank { pocket.displayName.ifBlank { "M-Faisa" } },
                currencyName = pocket.currency,
                accountTypeName = pocket.displayName.ifBlank { "Mobile Wallet" },
                // pocket.balance is shown as both ledger and available balance
                availableBalance = balStr,
                currentBalance = balStr,
                blockedAmount = "0.00",
                mvrBalance = if (pocket.currency == "MVR") balStr else "0.00",
                statusDesc = pocket.statusType.ifBlank { "ACTIVE" },
                profileType = type,
                profileImageHash = null,
                loginTag = loginTag,
                profileId = result.profile.subscriberId,
                internalId = result.profile.walletId,
            )
        }
    }
}
