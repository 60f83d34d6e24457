package sh.sar.basedbank.ui.home.transfer

import android.content.Context
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.mib.MibIpsAccountInfo
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.ui.home.TransferFragment
import sh.sar.basedbank.ui.home.TransferReceiptData

class BmlTransferHandler(private val fragment: TransferFragment, private val currentSource: () -> BankAccount?) {
    val ctx: Context get() = fragment.requireContext()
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

    fun validateDestination(sess: BmlSession, accountNumber: String, isMib: Boolean): MibIpsAccountInfo? = TODO("issue 10")

    fun doTransfer(
        fromAccount: BankAccount, toAccountNumber: String, destDisplay: String, amount: Double, amountStr: String,
        remarks: String, isSrcCard: Boolean, isDestMib: Boolean, currency: String,
        allAccounts: List<BankAccount>, allContacts: List<BankContact>,
    ): Triple<Boolean, String?, TransferReceiptData?> = TODO("issue 10")
}
