/*
 * Resolves a destination account number to account info, trying the source bank's check first and
 * the other bank as fallback. errorMsg is an out-parameter: it gets a lookup error, and the
 * MIB-first path clears it when the BML fallback succeeds, so the caller can read why null came
 * back.
 */
package sh.sar.basedbank.ui.home

import kotlin.jvm.internal.Ref
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.mib.MibIpsAccountInfo
import sh.sar.basedbank.api.mib.MibSession
import sh.sar.basedbank.util.AccountInputParser

internal fun TransferFragment.lookupAccountInfo(
    isBmlSource: Boolean,
    bmlSess: BmlSession?,
    accountNumber: String,
    mibSess: MibSession?,
    errorMsg: Ref.ObjectRef<String?>
): MibIpsAccountInfo? {
    return if (isBmlSource && bmlSess != null) {
        // Tells BML whether the number is shaped like a MIB account.
        val isMib = AccountInputParser.detect(accountNumber) == AccountInputParser.InputType.MIB_ACCOUNT
        val detected = bmlHandler().validateDestination(bmlSess, accountNumber, isMib)
        when {
            detected != null -> {
                // BML can validate a MIB destination without its currency. The currency is then
                // fetched from MIB, but only when a MIB session exists.
                if (isMib && detected.currency.isBlank() && mibSess != null) {
                    detected.copy(currency = mibHandler.lookupCurrency(detected.accountNumber))
                } else detected
            }
            else -> {
                // BML couldn't validate the destination: fall back to a MIB lookup
                val outcome = mibHandler.lookupDestination(accountNumber)
                errorMsg.element = outcome.error
                outcome.info
            }
        }
    } else {
        val outcome = mibHandler.lookupDestination(accountNumber)
        // Keep the MIB error message but still try BML when MIB finds nothing
        errorMsg.element = outcome.error
        // With no BML session the fallback yields null. The MIB error is kept, or a generic
        // not-found text is set when MIB gave none.
        outcome.info ?: run {
            val bmlDetected = bmlSess?.let { bmlHandler().validateDestination(it, accountNumber, false) }
            // BML fallback succeeded — clear the MIB error
            if (bmlDetected != null) errorMsg.element = null
            else if (errorMsg.element == null) errorMsg.element = getString(R.string.transfer_account_not_found)
            bmlDetected
        }
    }
}
