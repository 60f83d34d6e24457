/*
 * Wraps the MIB client calls a transfer screen needs: choosing a session for the selected source
 * account, looking up a destination, loading avatars, and sending a transfer with a generated OTP.
 * Each call reads the host fragment's application and context when it runs, so the fragment must
 * be attached. Lookups and transfers block and report failures as values rather than throwing:
 * lookups as a LookupOutcome carrying error text, transfers as a Triple of success flag, message
 * and receipt.
 */
package sh.sar.basedbank.ui.home.transfer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.fragment.app.Fragment
import java.io.IOException
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.MibContactsClient
import sh.sar.basedbank.api.mib.MibIpsAccountInfo
import sh.sar.basedbank.api.mib.MibLookupException
import sh.sar.basedbank.api.mib.MibSession
import sh.sar.basedbank.api.mib.MibTransferClient
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.ui.home.TransferReceiptData
import sh.sar.basedbank.util.AccountInputParser
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp

/**
 * MIB-specific transfer logic: lookup, OTP generation, transfer API calls.
 * Handles credential loading, profile switching, and session resolution.
 */
class MibTransferHandler(
    private val fragment: Fragment,
    private val currentSource: () -> BankAccount?
) {
    /**
     * This is resolved on every access, and requireActivity throws if the fragment is detached, so
     * no method here may run after detachment.
     */
    private val app get() = fragment.requireActivity().application as BasedBankApp
    private val ctx: Context get() = fragment.requireContext()

    /**
     * Get the MIB session for the currently selected source account.
     * Falls back to any available MIB session.
     */
    fun getSession(): MibSession? {
        // The source is read from the supplier on each call, so the session follows the latest
        // selection. If that account's login has no session, any MIB session is used.
        val src = currentSource()
        return if (src != null) {
            app.mibSessionFor(src) ?: app.anyMibSession()
        } else {
            app.anyMibSession()
        }
    }

    fun getAnySession(): MibSession? = app.anyMibSession()

    data class LookupOutcome(
        val info: MibIpsAccountInfo?,
        val error: String?
    )

    /**
     * Quick account lookup for transfer destination.
     * Blocking call — run on IO dispatcher.
     */
    fun lookupDestination(accountNumber: String): LookupOutcome {
        // A missing session and unexpected errors both give the generic "not found" text, while a
        // MibLookupException passes its own message through.
        val session = getSession() ?: return LookupOutcome(null, notFound())
        return try {
            val info = MibTransferClient().lookup(session, accountNumber)
            LookupOutcome(info, null)
        } catch (ex: MibLookupException) {
            LookupOutcome(null, ex.message)
        } catch (ex: Exception) {
            LookupOutcome(null, notFound())
        }
    }

    /**
     * Does the same lookup as lookupDestination but keeps only the currency. Any failure,
     * including a missing session, yields an empty string.
     */
    fun lookupCurrency(accountNumber: String): String {
        val session = getSession() ?: return ""
        return try {
            val info = MibTransferClient().lookup(session, accountNumber)
            info.currency
        } catch (_: Exception) {
            ""
        }
    }

    private fun notFound(): String = ctx.getString(R.string.transfer_account_not_found)

    /**
     * Fetch avatar bitmap for a MIB account.
     */
    fun fetchAvatar(session: MibSession, hash: String, isProfile: Boolean): Bitmap? {
        return try {
            // Profile images go through the flow of whichever MIB login is available, and contact
            // images go through a new contacts client. Both return Base64 text, which is decoded
            // below.
            val b64 = if (isProfile) {
                app.anyMibFlow()?.fetchProfileImage(session, hash)
            } else {
                MibContactsClient().fetchProfileImageBase64(session, hash)
            }
            if (b64 != null) {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Execute a MIB transfer. Blocking call — run on IO dispatcher.
     */
    fun doTransfer(
        src: BankAccount,
        destAccount: String,
        destName: String,
        destDisplay: String,
        amount: String,
        remarks: String,
        bankName: String
    ): Triple<Boolean, String?, TransferReceiptData?> {
        // Only the source login's own session: its OTP and profile switch mean nothing to another's.
        val session = app.mibSessionFor(src)
            ?: return Triple(false, ctx.getString(R.string.transfer_session_unavailable), null)

        // Stripping the "mib_" prefix gives the key under which credentials, profiles and flows
        // are looked up.
        val loginId = src.loginTag.removePrefix("mib_")
        val cred = CredentialStore(ctx).loadMibCredentials(loginId)
        val otpSeed = cred?.otpSeed
        if (otpSeed == null) {
            return Triple(false, "OTP unavailable", null)
        }
        // The OTP is generated once, before any profile switch, and sent with the transfer
        // request.
        val otp = Totp.generate(otpSeed)
            ?: return Triple(false, "OTP unavailable", null)

        // Only a currency name of exactly "USD" gets "840"/"USD". Every other name, including
        // blank, is sent as "462"/"MVR".
        val currencyCode = if (src.currencyName == "USD") "840" else "462"
        val currency = if (src.currencyName == "USD") "USD" else "MVR"
        // Destinations detected as MIB account numbers use transfer type 2, and all others use 3.
        val isMib = AccountInputParser.detect(destAccount) == AccountInputParser.InputType.MIB_ACCOUNT
        val transferType = if (isMib) 2 else 3

        // For example, a bankName of "malbmvmv" is uppercased and matched to "BML". An unmatched
        // non-blank name is kept as given, and a blank one becomes "LOCAL". This value only labels
        // the receipt.
        val destBankCode = when {
            isMib -> "MIB"
            bankName.uppercase() == "MALBMVMV" -> "BML"
            bankName.uppercase() == "MADVMVMV" -> "MIB"
            bankName.isNotBlank() -> bankName
            else -> "LOCAL"
        }

        val transactionType = when {
            isMib -> {
                // The transfer counts as own when the destination is a loaded account under the
                // same login and, if the source has a profile, the same profile. A blank source
                // profile matches any profile of that login.
                val isOwn = app.mibAccounts.any {
                    it.accountNumber == destAccount &&
                    it.loginTag == src.loginTag &&
                    (src.profileId.isBlank() || it.profileId == src.profileId)
                }
                if (isOwn) "Own Transfer" else "MIB Transfer"
            }
            else -> "Quick Transfer"
        }

        return try {
            // The switch runs on the same session before the transfer so that the transfer runs
            // under the source's profile. If the profile is not in the cached map, the switch is
            // skipped.
            if (src.profileId.isNotBlank()) {
                val profiles = app.mibProfilesMap[loginId] ?: emptyList()
                val targetProfile = profiles.find { it.profileId == src.profileId }
                if (targetProfile != null) {
                    app.mibFlowFor(loginId).switchProfile(session, targetProfile)
                }
            }

            val client = MibTransferClient()
            val txResult = client.transfer(
                session,
                src.accountNumber,
                destAccount,
                amount,
                currencyCode,
                destName.ifBlank { "Recipient" },
                transferType,
                remarks,
                otp
            )

            if (txResult.success) {
                // The amount is reformatted only for the receipt: "12.5" becomes "12.50", and an
                // unparseable string shows as "0.00".
                val receipt = TransferReceiptData(
                    "MIB",
                    "%.2f".format(amount.toDoubleOrNull() ?: 0.0),
                    currency,
                    src.accountBriefName,
                    "#FE860E",
                    src.profileImageHash,
                    destDisplay.ifBlank { destName },
                    destAccount,
                    destBankCode,
                    remarks,
                    txResult.trxId,
                    txResult.date,
                    src.profileName,
                    transactionType
                )
                Triple(true, "Transaction ID: ${txResult.trxId}\n${txResult.date}", receipt)
            } else {
                Triple(false, txResult.errorMessage.ifBlank { "Transfer failed" }, null)
            }
        } catch (ioEx: IOException) {
            // The "CONNECTIVITY" marker lets the caller tell network failures apart from other
            // errors, whose messages are returned as they are.
            Triple(false, "CONNECTIVITY", null)
        } catch (e: Exception) {
            Triple(false, e.message ?: "Transfer failed", null)
        }
    }
}
