/*
 * Sends the transfer through the BML or MIB handler, chosen by the source bank, and returns that
 * handler's result unchanged. It switches no thread itself; finishTransfer calls it inside
 * Dispatchers.IO. Both paths send to the fragment's resolvedAccountNumber, not to destDisplay.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact

internal fun TransferFragment.transferOnIo(
    isSrcBml: Boolean,
    src: BankAccount,
    destDisplay: String,
    amountStr: String,
    remarks: String,
    bankNameCapture: String,
    amount: Double,
    isSrcCard: Boolean,
    isDestMib: Boolean,
    currency: String,
    allAccounts: List<BankAccount>,
    allContacts: List<BankContact>
) = if (isSrcBml) {
    bmlHandler().doTransfer(
        fromAccount     = src,
        toAccountNumber = resolvedAccountNumber,
        destDisplay     = destDisplay,
        amount          = amount,
        amountStr       = amountStr,
        remarks         = remarks,
        isSrcCard       = isSrcCard,
        isDestMib       = isDestMib,
        currency        = currency,
        allAccounts,
        allContacts
    )
} else {
    // MIB takes the amount as text plus the resolved recipient name and bank name. BML takes the
    // parsed Double, card and currency details, and the account and contact lists.
    mibHandler.doTransfer(
        src             = src,
        destAccount     = resolvedAccountNumber,
        destName        = resolvedRecipientName,
        destDisplay     = destDisplay,
        amount          = amountStr,
        remarks         = remarks,
        bankName        = bankNameCapture
    )
}
