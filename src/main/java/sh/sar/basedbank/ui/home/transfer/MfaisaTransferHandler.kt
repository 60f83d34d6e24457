/*
 * Runs two M-Faisa payment flows from the transfer screen: a transfer to a mobile number, and a
 * payment to a merchant whose QR code was scanned. For a transfer, searchRecipient resolves and
 * stores an MVR recipient, then submit starts the transfer to get a reference id, and promptForOtp
 * collects the 6-digit SMS code and confirms it. For a QR payment, lookupQrMerchant stores qrInfo
 * and fills the card, then submitQrPayment asks for confirmation and executeQrPayment runs
 * initiatePurchase followed by confirmPurchase. Each network call runs on Dispatchers.IO inside
 * the fragment's view lifecycle scope. When a call reports an expired session, the code refreshes
 * once through app.refreshMfaisaSession, using the login tag with "mfaisa_" removed, and retries
 * once. Results return to the fragment only through the constructor callbacks, and btnTransfer
 * stays disabled while a submission is pending.
 */
package sh.sar.basedbank.ui.home.transfer

import android.content.Context
import android.graphics.Bitmap
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mfaisa.MfaisaInvalidOtpException
import sh.sar.basedbank.api.mfaisa.MfaisaQrPayClient
import sh.sar.basedbank.api.mfaisa.MfaisaRecipientNotFoundException
import sh.sar.basedbank.api.mfaisa.MfaisaSessionExpiredException
import sh.sar.basedbank.api.mfaisa.MfaisaTransferClient
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentTransferBinding
import sh.sar.basedbank.ui.home.HomeActivity
import sh.sar.basedbank.ui.home.HomeViewModel
import sh.sar.basedbank.ui.home.TransferFragment
import sh.sar.basedbank.ui.home.TransferReceiptData
import sh.sar.basedbank.util.AccountInputParser
import sh.sar.basedbank.util.RecentPick
import sh.sar.basedbank.util.RecentsCache

/**
 * Ooredoo M-Faisa transfer flow: recipient lookup by MSISDN, two-step
 * initiate (SMS OTP) + confirm, and inline QR merchant payment.
 */
class MfaisaTransferHandler(
    private val fragment: TransferFragment,
    private val binding: FragmentTransferBinding,
    private val viewModel: HomeViewModel,
    /** Currently selected source account (from the fragment). */
    private val currentSource: () -> BankAccount?,
    /** Re-bind the source account (fired by the auto-switch on QR scan). */
    private val selectSource: (BankAccount) -> Unit,
    /** Notify the fragment that the resolved-recipient state changed. */
    private val onRecipientChanged: () -> Unit,
    /** Hand the finished receipt off to the fragment's success screen. */
    private val onTransferSuccess: (TransferReceiptData, Bitmap?) -> Unit,
) {

    /**
     * ctx and app are getters, so they are looked up again on every use, and requireContext or
     * requireActivity throw if the fragment is detached. host is null when the activity is missing
     * or is not a HomeActivity, which is why every host call uses ?. and is skipped in that case.
     */
    private val ctx get() = fragment.requireContext()
    private val app get() = fragment.requireActivity().application as BasedBankApp
    private val host get() = fragment.activity as? HomeActivity

    /** Recipient resolved from the MSISDN search. Non-null ⇔ a lookup landed an MVR wallet. */
    var recipient: MfaisaTransferClient.Recipient? = null
        /**
         * Only this class assigns recipient: searchRecipient sets it only for an MVR result, and
         * clearState resets it to null.
         */
        private set

    /**
     * Set while a recipient lookup is in flight so a second tap on Transfer can't
     * start a parallel lookup.
     */
    private var lookupInFlight = false

    /** Inline M-Faisa QR payment state: the scanned merchant, if any. */
    var qrInfo: MfaisaQrPayClient.QrMerchant? = null
        private set
    /**
     * Derived from qrInfo on each read, so it is true from a successful lookupQrMerchant until
     * clearQrMerchant runs.
     */
    val hasQrMerchant: Boolean get() = qrInfo != null

    /** True once an MVR recipient has been resolved. */
    val isRecipientReady: Boolean get() = recipient?.isMvr == true

    /** Drop recipient + in-flight state. */
    fun clearState() {
        // clearState leaves qrInfo and the recipient card on screen as they are; it resets only
        // the transfer lookup state.
        recipient = null
        // Clearing the flag here lets the next searchRecipient call start at once.
        lookupInFlight = false
    }

    /** Wipe QR merchant state and re-enable the amount and remarks fields. */
    fun clearQrMerchant() {
        // The early return makes repeat calls do nothing, so the amount field is cleared only when
        // a merchant was actually set, not on every reset.
        if (qrInfo == null) return
        qrInfo = null
        binding.tilAmount.isEnabled = true
        binding.tilRemarks.isEnabled = true
        binding.tilRemarks.alpha = 1f
        // Clears any amount that a fixed-amount QR pre-filled, because tilAmount is being unlocked
        // above.
        binding.etAmount.setText("")
    }

    // ── Recipient search ────────────────────────────────────────────────────

    fun searchRecipient(rawInput: String) {
        // Taps are ignored while a lookup is pending; the finally block below clears the flag on
        // every outcome.
        if (lookupInFlight) return
        val msisdn = AccountInputParser.normalize(rawInput)
        // Only input that detect classifies as PHONE goes on. Any other kind of input gets the
        // field error and no network call.
        if (AccountInputParser.detect(msisdn) != AccountInputParser.InputType.PHONE) {
            binding.tilTo.error = "Enter a valid mobile number"
            return
        }
        binding.tilTo.error = null
        // mfaisaSource picks the current account if it is an M-Faisa one, otherwise the first
        // M-Faisa account; with none, the search quietly stops.
        val src = mfaisaSource() ?: return
        val session = app.mfaisaSessionFor(src)
        if (session == null) {
            Toast.makeText(ctx, R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // The flag and spinner are set only after every synchronous check has passed, so the early
        // returns above never leave them switched on.
        lookupInFlight = true
        host?.setRefreshing(true)
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The inner try catches only session expiry. If the refresh returns null, error()
                // throws an IllegalStateException, which the generic catch below shows as the
                // tilTo error.
                val r = withContext(Dispatchers.IO) {
                    try {
                        MfaisaTransferClient.forContext(ctx).searchRecipient(session, msisdn)
                    } catch (e: MfaisaSessionExpiredException) {
                        // Token expired — re-login once and retry.
                        val fresh = app.refreshMfaisaSession(src.loginTag.removePrefix("mfaisa_"))
                            ?: error("Could not refresh M-Faisa session")
                        // A second failure on this retry is not caught here again; it goes to the
                        // outer catch blocks.
                        MfaisaTransferClient.forContext(ctx).searchRecipient(fresh, msisdn)
                    }
                }
                // On a non-MVR result, recipient is left as it was and no card is shown.
                if (!r.isMvr) {
                    // Only MVR pockets can receive; reject others at the search step.
                    binding.tilTo.error = "This number doesn't have an MVR M-Faisa pocket"
                } else {
                    // recipient is assigned before onRecipientChanged fires in finally, so the
                    // fragment already sees isRecipientReady as true.
                    recipient = r
                    showResolvedRecipient(r)
                    // Move focus to the amount field as soon as a wallet resolves.
                    fragment.focusAmount()
                }
            } catch (e: MfaisaRecipientNotFoundException) {
                binding.tilTo.error = "No M-Faisa wallet found for this number"
            } catch (e: IOException) {
                // Offline / DNS / timeout / TLS — show the standard connectivity message.
                Toast.makeText(ctx, R.string.connectivity_no_internet, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any other failure shows its own message in the field, falling back to the
                // generic text when the message is null.
                binding.tilTo.error = e.message ?: "Lookup failed"
            } finally {
                lookupInFlight = false
                host?.setRefreshing(false)
                // This fires on failures too, so the fragment can re-check its button and form
                // state after every lookup.
                onRecipientChanged()
            }
        }
    }

    // ── Submit — runs the two-step initiate + confirm flow ──────────────────

    fun submit() {
        val src = mfaisaSource() ?: return
        val r = recipient
        if (r == null) {
            Toast.makeText(ctx, "Search for a recipient first", Toast.LENGTH_SHORT).show()
            return
        }
        val amountStr = binding.etAmount.text?.toString()?.trim().orEmpty()
        // Rejects blank, non-numeric, zero or negative input: for example "", "abc" and "0" fail,
        // while "10.5" passes. amountStr is sent exactly as typed, without reformatting.
        if (amountStr.toDoubleOrNull()?.let { it > 0 } != true) {
            binding.tilAmount.error = "Enter a valid amount"
            return
        }
        // Reset any prior error so a corrected retry isn't blocked by a stale
        // tilAmount message.
        binding.tilAmount.error = null
        val remarks = binding.etRemarks.text?.toString()?.trim().orEmpty()
        // The source pocket id is the account number of the source wallet.
        val sourceAccountNumber = src.accountNumber
        // Transfer stays disabled until initiate fails, the OTP dialog is cancelled, or
        // confirmation fails; a successful transfer leaves it disabled.
        binding.btnTransfer.isEnabled = false
        host?.setRefreshing(true)
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // initiateWithRetry returns the reference id that the confirm step needs along with
            // the OTP.
            val refId = try {
                withContext(Dispatchers.IO) {
                    initiateWithRetry(src, sourceAccountNumber, r, amountStr, remarks)
                }
            } catch (e: Exception) {
                host?.setRefreshing(false)
                binding.btnTransfer.isEnabled = true
                // showError maps an IOException to the connectivity message, or otherwise shows
                // the exception's own text.
                showError(e)
                return@launch
            }
            // OTP is on its way. Spinner ends here; the user sees the OTP field next.
            host?.setRefreshing(false)
            // The first OTP prompt has no error message; re-prompts after a rejected code pass the
            // server's message instead.
            promptForOtp(src, r, amountStr, remarks, refId, null)
        }
    }

    // ── MFAISA QR merchant payment ──────────────────────────────────────────

    /**
     * Resolve a scanned M-Faisa QR via [MfaisaQrPayClient.fetchQrDetails] and
     * render the merchant detail card inline. Switches the source to an M-Faisa
     * account first if another bank is selected.
     */
    fun lookupQrMerchant(qrCodeId: String) {
        // Unlike submitQrPayment, this method may use an M-Faisa account even while another bank's
        // account is selected.
        val src = mfaisaSource()
        if (src == null) {
            Toast.makeText(ctx, "No M-Faisa account available", Toast.LENGTH_SHORT).show()
            return
        }
        val session = app.mfaisaSessionFor(src)
        if (session == null) {
            Toast.makeText(ctx, R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // The source is switched before the fetch, so by the time the card appears the fragment
        // already shows the M-Faisa account that submitQrPayment requires.
        if (currentSource()?.bank != "MFAISA") selectSource(src)
        // Hide the form fields while merchant info loads.
        binding.tilTo.visibility = View.GONE
        binding.btnPickContact.visibility = View.GONE
        binding.btnScanQr.visibility = View.GONE
        host?.setRefreshing(true)
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Every failure becomes null here, including a failed refresh or a failed retry, so
            // network, session and server errors all end in the same toast.
            val merchant = withContext(Dispatchers.IO) {
                try {
                    MfaisaQrPayClient().fetchQrDetails(session, qrCodeId)
                } catch (e: MfaisaSessionExpiredException) {
                    val fresh = app.refreshMfaisaSession(
                        src.loginTag.removePrefix("mfaisa_"),
                    ) ?: return@withContext null
                    try {
                        MfaisaQrPayClient().fetchQrDetails(fresh, qrCodeId)
                    } catch (e: Exception) {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            }
            host?.setRefreshing(false)
            if (merchant == null) {
                Toast.makeText(ctx, "Could not look up M-Faisa QR", Toast.LENGTH_LONG).show()
                fragment.resetToFieldVisibility()
                return@launch
            }
            // qrInfo is set only after a successful lookup, which makes hasQrMerchant true for the
            // fragment.
            qrInfo = merchant
            // Only QRs without a fixed amount (`txnAmount` blank) are remembered
            // in recents.
            if (merchant.txnAmount.isNullOrBlank()) {
                // QR picks are keyed "mfaisaqr:" plus the code id, which keeps them apart from
                // plain-number picks, which showResolvedRecipient keys by MSISDN.
                RecentsCache.save(
                    ctx,
                    RecentPick(
                        "mfaisaqr:${merchant.qrCodeId}",
                        merchant.merchantName,
                        "M-Faisa merchant · ${merchant.merchantMsisdn}",
                        "#ED1C24",
                        null,
                        false,
                        "MFAISA",
                    ),
                )
            }

            binding.tvToAccountName.text = merchant.merchantName
            binding.tvToBankBic.text = "M-Faisa merchant · ${merchant.merchantMsisdn}"
            // Merchants have no account-details line or balance, so both are hidden, unlike the
            // transfer card, which shows a details line.
            binding.tvToAccountDetails.visibility = View.GONE
            binding.tvToBalance.visibility = View.GONE
            binding.ivToPhoto.scaleType = ImageView.ScaleType.FIT_CENTER
            binding.ivToPhoto.setImageResource(R.drawable.ooredoo_logo)
            binding.cardToInfo.visibility = View.VISIBLE

            // Pre-fill the amount field and lock it when the QR encodes one,
            // so the user can't silently change a fixed charge.
            val txnAmt = merchant.txnAmount?.toDoubleOrNull()
            // A zero, negative or unparsable txnAmount leaves the field as it is and still
            // editable.
            if (txnAmt != null && txnAmt > 0) {
                // Example: "12.5" is shown as "12.50", with a dot whatever the locale, as the field
                // is parsed.
                binding.etAmount.setText("%.2f".format(Locale.US, txnAmt))
                binding.tilAmount.isEnabled = false
            }
            // Lets the fragment move from the search state to the merchant-payment state.
            onRecipientChanged()
        }
    }

    /** Show a confirmation dialog, then run the two-step M-Faisa purchase. */
    fun submitQrPayment() {
        // Without a scanned merchant this does nothing at all.
        val merchant = qrInfo ?: return
        val src = currentSource()
        if (src == null) {
            Toast.makeText(ctx, R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // No automatic switch is done here; payment needs the currently selected account to be an
        // M-Faisa one.
        if (src.bank != "MFAISA") {
            Toast.makeText(ctx, "Switch to an M-Faisa account to pay this QR", Toast.LENGTH_SHORT).show()
            return
        }
        val amountStr = binding.etAmount.text?.toString()?.trim().orEmpty()
        // Same amount check as submit: "0", "" and non-numeric input are rejected.
        if (amountStr.toDoubleOrNull()?.let { it > 0 } != true) {
            binding.tilAmount.error = "Enter a valid amount"
            return
        }
        binding.tilAmount.error = null
        val remarks = binding.etRemarks.text?.toString()?.trim().orEmpty()
        // The amount is sent in this two-decimal form (a dot whatever the locale) and shown the
        // same way in the dialog and the receipt.
        val formatted = "%.2f".format(Locale.US, amountStr.toDoubleOrNull() ?: 0.0)

        // Uses the merchant's currencyCode, whereas the mobile transfer summary always shows MVR.
        val confirmView = fragment.buildTransferConfirmView(
            merchant.currencyCode, formatted,
            senderName = src.accountBriefName, senderAccount = src.accountNumber,
            channelBank = "M-Faisa",
            receiverName = merchant.merchantName,
            receiverAccount = merchant.merchantMsisdn,
            receiverBank = "Ooredoo M-Faisa merchant",
        )
        // The trailing lambda runs only once the fragment's confirmation step accepts. It switches
        // the dialog to a processing state and hands it to executeQrPayment, which dismisses it.
        fragment.showConfirmWithBiometric(
            title = ctx.getString(R.string.transfer),
            confirmView = confirmView,
            biometricSubtitle = "${merchant.currencyCode} $formatted → ${merchant.merchantName}",
        ) { dlg, frame ->
            fragment.showProcessingInDialog(dlg, frame)
            executeQrPayment(src, merchant, formatted, remarks, dlg)
        }
    }

    private fun executeQrPayment(
        src: BankAccount,
        merchant: MfaisaQrPayClient.QrMerchant,
        amountStr: String,
        remarks: String,
        dialog: AlertDialog,
    ) {
        // The login-tag number is used only for session refresh, while the request payload uses
        // the session's own msisdn.
        val srcMsisdn = src.loginTag.removePrefix("mfaisa_")
        val session = app.mfaisaSessionFor(src)
        // Without a session, the processing dialog is closed and no request is sent.
        if (session == null) {
            dialog.dismiss()
            Toast.makeText(ctx, R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // Sender MSISDN with the 960 country prefix.
        val msisdn = "960${session.msisdn}"
        val sourcePocketId = src.accountNumber
        // Re-enabled only on the failure branch below; a successful payment leaves it disabled.
        binding.btnTransfer.isEnabled = false

        // Both M-Faisa calls (initiate → confirm) run in the same launch, each
        // with a single refresh-and-retry when the session has expired.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Wrapping the outcome in Result brings both success and any exception, including
            // error() from a failed refresh, back to the main thread as a value.
            val flow = withContext(Dispatchers.IO) {
                val qrClient = MfaisaQrPayClient()
                try {
                    val txid = try {
                        qrClient.initiatePurchase(
                            session = session, sourcePocketId = sourcePocketId,
                            sourceMsisdn = msisdn, merchant = merchant,
                            amount = amountStr, description = remarks,
                        )
                    } catch (e: MfaisaSessionExpiredException) {
                        val fresh = app.refreshMfaisaSession(srcMsisdn)
                            ?: error("Could not refresh M-Faisa session")
                        // After a refresh, the sender number is rebuilt from the fresh session in
                        // the same "960" + msisdn form.
                        qrClient.initiatePurchase(
                            session = fresh, sourcePocketId = sourcePocketId,
                            sourceMsisdn = "960" + fresh.msisdn, merchant = merchant,
                            amount = amountStr, description = remarks,
                        )
                    }
                    // Re-read the session before confirming so a rotated token is used.
                    val current = app.mfaisaSessionFor(src) ?: session
                    try {
                        // txid from initiatePurchase identifies the purchase to confirm; success
                        // needs both calls to return without throwing.
                        qrClient.confirmPurchase(current, txid)
                    } catch (e: MfaisaSessionExpiredException) {
                        val fresh = app.refreshMfaisaSession(srcMsisdn)
                            ?: error("Could not refresh M-Faisa session")
                        qrClient.confirmPurchase(fresh, txid)
                    }
                    Result.success(txid)
                } catch (e: Exception) {
                    Result.failure<String>(e)
                }
            }
            // When the view is gone, the outcome is dropped: no receipt, no dismissal of the
            // dialog, and no toast.
            if (fragment.view == null) return@launch  // fragment gone; abandon

            // Success builds a receipt with the formatted amount, the merchant's currency and a
            // timestamp taken on this device at completion. Failure closes the dialog, re-enables
            // Transfer and shows the error with the "Payment failed" fallback.
            flow.fold(
                onSuccess = {
                    val receipt = TransferReceiptData(
                        bank = "MFAISA",
                        amount = amountStr, currency = merchant.currencyCode,
                        fromColorHex = "#ED1C24", fromLabel = src.accountBriefName,
                        toLabel = merchant.merchantName,
                        toAccount = merchant.merchantMsisdn,
                        toBank = "Ooredoo M-Faisa",
                        remarks = remarks,
                        mfaisaTransactionType = "Merchant payment",
                        mfaisaFromName = src.accountBriefName,
                        mfaisaFromMsisdn = src.accountNumber,
                        mfaisaToMsisdn = merchant.merchantMsisdn,
                        mfaisaTimestamp = System.currentTimeMillis(),
                    )
                    dialog.dismiss()
                    onTransferSuccess(receipt, null)
                },
                onFailure = { e ->
                    dialog.dismiss()
                    binding.btnTransfer.isEnabled = true
                    showError(e, "Payment failed")
                },
            )
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun mfaisaSource(): BankAccount? {
        val current = currentSource()
        // The selected account wins when it is an M-Faisa account; otherwise the first M-Faisa
        // account in the list is used.
        if (current?.bank == "MFAISA") return current
        // A null accounts list gives null, and callers treat that as no M-Faisa account.
        val accs = viewModel.accounts.value ?: return null
        return accs.firstOrNull { it.bank == "MFAISA" }
    }

    private fun showResolvedRecipient(r: MfaisaTransferClient.Recipient) {
        // A wallet with a blank name shows its number in both the name line and the number line.
        binding.tvToAccountName.text = r.name.ifBlank { r.msisdn }
        binding.tvToBankBic.text = r.msisdn
        binding.tvToAccountDetails.text = "Ooredoo M-Faisa · MVR"
        binding.tvToAccountDetails.visibility = View.VISIBLE
        // Balance is never shown for a recipient.
        binding.tvToBalance.visibility = View.GONE
        binding.ivToPhoto.setImageResource(R.drawable.ooredoo_logo)
        binding.ivToPhoto.scaleType = ImageView.ScaleType.FIT_CENTER
        // Hides the same input row as lookupQrMerchant so only the resolved card is visible.
        binding.tilTo.visibility = View.GONE
        binding.btnPickContact.visibility = View.GONE
        binding.btnScanQr.visibility = View.GONE
        binding.cardToInfo.visibility = View.VISIBLE
        // Remember the resolved recipient in recents; the display name falls
        // back to the number when the wallet has no registered name.
        RecentsCache.save(
            ctx,
            RecentPick(
                r.msisdn,
                r.name.ifBlank { r.msisdn },
                "Ooredoo M-Faisa · ${r.msisdn}",
                "#ED1C24",
                null,
                false,
                "MFAISA",
            ),
        )
    }

    /**
     * One initiate attempt, with a one-shot retry after re-login when the
     * session has expired.
     */
    private fun initiateWithRetry(
        source: BankAccount,
        sourcePocketId: String,
        r: MfaisaTransferClient.Recipient,
        amountStr: String,
        remarks: String,
    ): String {
        // Runs on the IO dispatcher because submit calls it inside withContext. A missing session
        // throws an IllegalStateException, which submit's catch shows through showError.
        val session = app.mfaisaSessionFor(source)
            ?: error("No M-Faisa session")
        return try {
            // Returns the reference id string from the initiate call.
            MfaisaTransferClient.forContext(ctx)
                .initiateTransfer(session, sourcePocketId, r, amountStr, remarks)
        } catch (e: MfaisaSessionExpiredException) {
            val fresh = app.refreshMfaisaSession(source.loginTag.removePrefix("mfaisa_"))
                ?: error("Could not refresh M-Faisa session")
            // The retry is not wrapped again, so a second expiry reaches submit's catch.
            MfaisaTransferClient.forContext(ctx)
                .initiateTransfer(fresh, sourcePocketId, r, amountStr, remarks)
        }
    }

    /** Same single-shot retry pattern for the confirm step. */
    private fun confirmWithRetry(source: BankAccount, refId: String, otpCode: String) {
        // Success means no exception was thrown. MfaisaInvalidOtpException is not caught here, so
        // promptForOtp can re-prompt from either attempt.
        val session = app.mfaisaSessionFor(source)
            ?: error("No M-Faisa session")
        try {
            MfaisaTransferClient.forContext(ctx).confirmTransfer(session, refId, otpCode)
        } catch (e: MfaisaSessionExpiredException) {
            val fresh = app.refreshMfaisaSession(source.loginTag.removePrefix("mfaisa_"))
                ?: error("Could not refresh M-Faisa session")
            MfaisaTransferClient.forContext(ctx).confirmTransfer(fresh, refId, otpCode)
        }
    }

    /**
     * Modal-style OTP step. Reuses the fragment's transfer confirm view at the
     * top so the user always sees what they're confirming (the source pocket
     * label, the destination, and the amount). A "code sent to …" hint sits
     * directly above a dedicated 6-digit numeric [EditText]. Pass [errorMsg] to
     * surface a retry message inline.
     */
    private fun promptForOtp(
        source: BankAccount,
        r: MfaisaTransferClient.Recipient,
        amountStr: String,
        remarks: String,
        refId: String,
        errorMsg: String?,
    ) {
        // With no view, no dialog is shown and the method returns at once.
        val anchorView = fragment.view ?: return
        val density = ctx.resources.displayMetrics.density
        // Theme attributes are read from the fragment view; the grey fallbacks apply only when the
        // attribute can't be resolved.
        val secondaryColor = MaterialColors.getColor(
            anchorView, com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF888888.toInt(),
        )
        val dividerColor = MaterialColors.getColor(
            anchorView, com.google.android.material.R.attr.colorOutlineVariant, 0xFFCCCCCC.toInt(),
        )
        // For example "7" becomes "7.00"; unparsable text is kept as it is. The same string feeds
        // the summary, the biometric subtitle and the receipt amount.
        val formatted = try {
            "%.2f".format(amountStr.toDouble())
        } catch (e: Exception) { amountStr }

        // The currency is fixed to MVR because searchRecipient accepts only MVR recipients.
        val confirmView = fragment.buildTransferConfirmView(
            "MVR", formatted,
            senderName = source.accountBriefName, senderAccount = source.accountNumber,
            channelBank = "M-Faisa",
            receiverName = r.name.ifBlank { r.msisdn },
            receiverAccount = r.msisdn,
            receiverBank = "Ooredoo M-Faisa",
        )

        // Where the OTP went — the source pocket's registered MVR MSISDN.
        val sourceMsisdn = app.mfaisaSessionFor(source)?.msisdn?.takeIf { it.isNotBlank() }
        // The prefixed number is shown when a session with a non-blank msisdn exists; otherwise a
        // generic phrase is shown.
        val sourceDisplay = sourceMsisdn?.let { "960$it" } ?: "your registered number"

        val hint = TextView(ctx).apply {
            text = "A 6-digit verification code has been sent to $sourceDisplay"
            textSize = 13f
            setTextColor(secondaryColor)
            gravity = Gravity.CENTER
        }

        val input = EditText(ctx).apply {
            this.hint = "Enter 6-digit code"
            inputType = InputType.TYPE_CLASS_NUMBER
            // The length filter caps input at six characters, and the numeric input type keeps the
            // keyboard to digits.
            filters = arrayOf(InputFilter.LengthFilter(6))
            textSize = 20f
            gravity = Gravity.CENTER
            letterSpacing = 0.3f
        }

        // The red error line is built only on a re-prompt that passed errorMsg.
        val errorText = errorMsg?.let {
            TextView(ctx).apply {
                text = it
                textSize = 13f
                setTextColor(0xFFFF0000.toInt())
                gravity = Gravity.CENTER
            }
        }

        val divider = View(ctx).apply {
            setBackgroundColor(dividerColor)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (1 * density).toInt(),
            ).apply { topMargin = (8 * density).toInt() }
        }

        val inputWrapper = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (20 * density).toInt(), (12 * density).toInt(),
                (20 * density).toInt(), (4 * density).toInt(),
            )
            addView(hint, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (8 * density).toInt()
            })
            errorText?.let { err ->
                addView(err, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = (8 * density).toInt()
                })
            }
        }

        // The stacking order is the transfer summary, the divider, then the hint, the code field
        // and the optional error.
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(confirmView)
            addView(divider)
            addView(inputWrapper)
        }

        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Closes the keyboard left open from the form before the modal appears.
        imm.hideSoftInputFromWindow(anchorView.windowToken, 0)

        // The positive listener is null here and attached after show() through getButton, which
        // returns null before show(). setCancelable(false) means only the two buttons close the
        // dialog.
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.transfer)
            .setView(root)
            .setPositiveButton(R.string.transfer_confirm, null)
            .setNegativeButton(R.string.cancel) { di, _ ->
                di.dismiss()
                // Cancelling after the OTP was sent gives the Transfer button back, so a new
                // attempt starts a fresh initiate.
                binding.btnTransfer.isEnabled = true
            }
            .setCancelable(false)
            .show()

        // OTP is exactly 6 digits — gate the positive button until satisfied.
        val btnConfirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Starts disabled; the watcher enables it only at exactly six characters.
        btnConfirm.isEnabled = false
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                btnConfirm.isEnabled = (s?.length ?: 0) == 6
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        // Biometric confirmation needs both the user's preference and a device that can
        // authenticate at BIOMETRIC_WEAK; both are read once per dialog.
        val biometricEnabled = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .getBoolean("biometrics_transfer_confirm", false)
        val biometricAvailable = BiometricManager.from(ctx).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK,
        ) == BiometricManager.BIOMETRIC_SUCCESS

        // Local function that captures this dialog's input. It dismisses the dialog before the
        // network call, so a retry always builds a new dialog.
        fun confirmTransferWithOtp() {
            val otpCode = input.text?.toString()?.trim().orEmpty()
            dialog.dismiss()
            host?.setRefreshing(true)
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        confirmWithRetry(source, refId, otpCode)
                    }
                    host?.setRefreshing(false)
                    val receipt = TransferReceiptData(
                        bank = "MFAISA", amount = formatted, currency = "MVR",
                        fromColorHex = "#ED1C24", fromLabel = source.accountBriefName,
                        toLabel = r.name.ifBlank { r.msisdn },
                        toAccount = r.msisdn,
                        toBank = "Ooredoo M-Faisa",
                        remarks = remarks,
                        mfaisaTransactionType = "Transfer to mobile",
                        mfaisaFromName = source.accountBriefName,
                        mfaisaFromMsisdn = source.accountNumber,
                        mfaisaToMsisdn = r.msisdn,
                        mfaisaTimestamp = System.currentTimeMillis(),
                    )
                    // Transfer stays disabled after success because the fragment moves on to its
                    // success screen.
                    onTransferSuccess(receipt, null)
                } catch (e: MfaisaInvalidOtpException) {
                    // Re-prompt with the server's message.
                    host?.setRefreshing(false)
                    // Re-prompting reuses the same refId, so no new initiate is sent. This call
                    // recurses once for each rejected code.
                    promptForOtp(source, r, amountStr, remarks, refId, e.message)
                } catch (e: Exception) {
                    host?.setRefreshing(false)
                    // Any other confirm failure ends the flow, and Transfer becomes usable again.
                    binding.btnTransfer.isEnabled = true
                    showError(e)
                }
            }
        }

        btnConfirm.setOnClickListener {
            val code = input.text?.toString()?.trim().orEmpty()
            // Guards the click even though the watcher already gates the button on six characters.
            if (code.length != 6) { input.error = "Enter 6 digits"; return@setOnClickListener }

            // The OTP dialog stays open behind the biometric prompt; it closes only after a
            // successful authentication or when Cancel is pressed.
            if (biometricEnabled && biometricAvailable) {
                val prompt = BiometricPrompt(fragment,
                    ContextCompat.getMainExecutor(ctx),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            confirmTransferWithOtp()
                        }
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            // User or system cancellations return without a message, leaving the
                            // OTP dialog for another try. Other errors show the system's text.
                            if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                errorCode == BiometricPrompt.ERROR_CANCELED) return
                            Toast.makeText(ctx, errString, Toast.LENGTH_SHORT).show()
                        }
                        // A non-matching attempt is ignored because the system prompt stays up for
                        // another try.
                        override fun onAuthenticationFailed() {}
                    },
                )
                // The subtitle repeats the amount and the recipient so the user can see what is
                // being approved.
                prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle(ctx.getString(R.string.biometric_transfer_title))
                        .setSubtitle("MVR $formatted → ${r.name.ifBlank { r.msisdn }}")
                        .setNegativeButtonText(ctx.getString(android.R.string.cancel))
                        .build(),
                )
            } else {
                confirmTransferWithOtp()
            }
        }
    }

    private fun showError(e: Throwable, fallback: String = "Transfer failed") {
        // For example, IllegalStateException("Could not refresh M-Faisa session") shows that text,
        // while an exception with a null or blank message shows the fallback.
        val msg = when (e) {
            is IOException -> ctx.getString(R.string.connectivity_no_internet)
            else -> e.message?.takeIf { it.isNotBlank() } ?: fallback
        }
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }
}
