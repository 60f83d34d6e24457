package sh.sar.basedbank.ui.home.transfer

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.runBlocking
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlAccountValidation
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.bml.BmlTransferClient
import sh.sar.basedbank.api.bml.BmlValidateClient
import sh.sar.basedbank.api.mib.MibIpsAccountInfo
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.ui.home.TransferFragment
import sh.sar.basedbank.ui.home.TransferReceiptData
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp

/**
 * BML-specific transfer logic: destination validation, the token-OTP transfer and (through the
 * extension files next to it) the OTP-channel steps and BML QR payments.
 */
class BmlTransferHandler(private val fragment: TransferFragment, private val currentSource: () -> BankAccount?) {
    /**
     * Looked up on each use, so it throws once the fragment is no longer attached.
     */
    val ctx: Context get() = fragment.requireContext()
    private val app get() = fragment.requireActivity().application as BasedBankApp

    /** Set for pay.bml.com.mv gateway QRs, which need the extra pre-initiate step (ExecuteQrPayment). */
    var gatewayQr: Boolean = false

    /** A BML transfer waiting for its OTP: what initiateTransfer sent, so confirmTransfer can repeat it. */
    data class PendingTransfer(
        val debitAccount: String,
        val creditAccount: String,
        val amount: Double,
        val transferType: String,
        val currency: String,
        val bank: String?,
        val remarks: String,
        val destDisplay: String,
        val destAccount: String,
        val toBank: String,
        val src: BankAccount,
    )

    /** MIB accounts are verified through Favara, everything else by BML's own lookup. Blocking. */
    private fun validate(sess: BmlSession, accountNumber: String, isMib: Boolean): BmlAccountValidation? =
        if (isMib) BmlValidateClient().verifyMibAccount(sess, accountNumber)
        else BmlValidateClient().validateAccount(sess, accountNumber)

    /**
     * The destination as the lookup shows it; the BIC tells LookupAccountInfo and the MIB handler
     * which bank holds it. Null when BML can't validate it or the call fails. Blocking.
     */
    fun validateDestination(sess: BmlSession, accountNumber: String, isMib: Boolean): MibIpsAccountInfo? = try {
        validate(sess, accountNumber, isMib)?.let {
            // The BIC follows the isMib flag, not anything in the lookup's answer.
            MibIpsAccountInfo(it.name, it.account, if (isMib) "MADVMVMV" else "MALBMVMV", it.currency)
        }
    } catch (_: Exception) {
        // Any failure, network errors included, reads as "not validated". Unlike prepareTransfer,
        // nothing reaches the caller.
        null
    }

    /**
     * Validates the destination and builds the transfer both OTP paths send; null when BML can't
     * validate the destination. The transfer type comes from the validation ("DOT" for MIB).
     * Blocking; network errors reach the caller.
     */
    fun prepareTransfer(
        src: BankAccount, sess: BmlSession, toAccountNumber: String, destDisplay: String,
        amount: Double, remarks: String, isDestMib: Boolean, currency: String,
    ): PendingTransfer? {
        // Both creditAccount and destAccount take the account as the validation returns it, not
        // toAccountNumber as typed.
        val v = validate(sess, toAccountNumber, isDestMib) ?: return null
        return PendingTransfer(
            debitAccount = src.internalId, creditAccount = v.account, amount = amount,
            transferType = v.trnType, currency = currency, bank = if (isDestMib) "MIB" else null,
            remarks = remarks, destDisplay = destDisplay, destAccount = v.account,
            toBank = if (isDestMib) "MIB" else "BML", src = src,
        )
    }

    /**
     * Token transfer: the OTP is generated from the login's stored seed. Blocking — run on IO.
     * The source without a seed goes through the OTP-channel steps instead (TransferFragment).
     */
    fun doTransfer(
        fromAccount: BankAccount, toAccountNumber: String, destDisplay: String, amount: Double, amountStr: String,
        remarks: String, isSrcCard: Boolean, isDestMib: Boolean, currency: String,
        allAccounts: List<BankAccount>, allContacts: List<BankContact>,
    ): Triple<Boolean, String?, TransferReceiptData?> {
        // The session, internal id, card and seed checks all return before any network call is
        // made.
        val sess = app.bmlSessionFor(fromAccount)
            ?: return Triple(false, ctx.getString(R.string.transfer_session_unavailable), null)
        // The debit call names the account by its internal id, as the QR payment does.
        if (fromAccount.internalId.isBlank()) {
            return Triple(false, ctx.getString(R.string.transfer_missing_internal_id), null)
        }
        // A card can only pay into an account of its own login (the contact picker's rule).
        if (isSrcCard && allAccounts.none { it.accountNumber == toAccountNumber && it.loginTag == fromAccount.loginTag }) {
            return Triple(false, "Cards can only be used within the same BML account", null)
        }
        // Credentials are stored under the bare username, while login tags carry the "bml_"
        // prefix.
        val seed = CredentialStore(ctx).loadBmlCredentials(fromAccount.loginTag.removePrefix("bml_"))?.otpSeed
        if (seed.isNullOrBlank()) return Triple(false, "OTP unavailable", null)

        // Network failures in validation and initiation land in the catch below.
        return try {
            val pending = prepareTransfer(fromAccount, sess, toAccountNumber, destDisplay, amount, remarks, isDestMib, currency)
                ?: return Triple(false, ctx.getString(R.string.transfer_account_not_found), null)
            val initiated = BmlTransferClient().initiateTransfer(
                sess, pending.debitAccount, pending.creditAccount, pending.amount,
                pending.transferType, pending.currency, pending.bank,
            )
            // A refused initiation stops here, before any OTP code is generated.
            if (!initiated) return Triple(false, "Transfer failed", null)
            // The confirm step and its receipt are the OTP-channel path's, with the stored seed's code.
            runBlocking { verifyOtp(sess, pending, Totp.generate(seed), "token") }
        } catch (e: Exception) {
            // IOException maps to the "CONNECTIVITY" marker FinishTransfer turns into the banner.
            Triple(false, if (e is IOException) "CONNECTIVITY" else e.message ?: "Transfer failed", null)
        }
    }
}
