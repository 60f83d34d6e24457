/*
 * Runs the money-transfer screen: the user picks a source account from the shared view model,
 * resolves a recipient by typing, picking a contact or scanning a QR code, and the Transfer button
 * then dispatches on the source's bank. Recipient state lives in resolvedAccountNumber,
 * resolvedRecipientName, resolvedBankBic and isRecipientResolved. showResolvedAccount and
 * prefillToDirectly set these fields together, resetRecipientState wipes them together, and
 * updateTransferButton reads them after each change. For BML and MIB transfers,
 * buildTransferConfirmView and showConfirmWithBiometric run first, then TransferConfirmedHandler
 * passes the captured values to startConfirmedTransfer, which shows a spinner in the dialog and
 * launches finishTransfer. Setting bmlQrTarget puts the screen into BML QR mode, which overrides
 * every other button branch until the recipient is cleared.
 */
package sh.sar.basedbank.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlOtpChannel
import sh.sar.basedbank.api.bml.BmlQrPayInfo
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.mib.MibIpsAccountInfo
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.databinding.FragmentTransferBinding
import sh.sar.basedbank.databinding.ItemAccountDropdownBinding
import sh.sar.basedbank.databinding.ItemPickerRowBinding
import sh.sar.basedbank.ui.home.transfer.BmlTransferHandler
import sh.sar.basedbank.ui.home.transfer.BmlTransferHandler.PendingTransfer
import sh.sar.basedbank.ui.home.transfer.FahipayTransferHandler
import sh.sar.basedbank.ui.home.transfer.MfaisaTransferHandler
import sh.sar.basedbank.ui.home.transfer.MibTransferHandler
import sh.sar.basedbank.ui.home.transfer.executeQrPayment
import sh.sar.basedbank.ui.home.transfer.fetchTransferOtpChannels
import sh.sar.basedbank.ui.home.transfer.initiateOtpChannel
import sh.sar.basedbank.ui.home.transfer.lookupQrMerchant
import sh.sar.basedbank.ui.home.transfer.verifyOtp
import sh.sar.basedbank.util.AccountInputParser
import sh.sar.basedbank.util.AccountListParser
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.PaymvQrParser
import sh.sar.basedbank.util.ProfileImageStore
import sh.sar.basedbank.util.ReceiptStore
import sh.sar.basedbank.util.RecentPick
import sh.sar.basedbank.util.RecentsCache
import sh.sar.basedbank.util.bmlapi.BmlCardParser

/**
 * The transfer screen: pick a source account, resolve a recipient (typed, picked from contacts or
 * scanned), enter an amount and confirm. Each source bank has its own path: BML and MIB through
 * their handlers and FinishTransfer, M-Faisa through MfaisaTransferHandler, FahiPay only resolves
 * its carrier services. A scanned BML pay request turns the screen into BML QR pay.
 */
class TransferFragment : Fragment() {

    /**
     * Keys for the arguments bundle. Each factory below writes only some of them, and
     * applyArguments reads them back once per fragment instance.
     */
    companion object {
        private const val ARG_TO_ACCOUNT = "to_account"
        private const val ARG_TO_NAME = "to_name"
        private const val ARG_TO_SUBTITLE = "to_subtitle"
        private const val ARG_TO_COLOR = "to_color"
        private const val ARG_TO_IMAGE_HASH = "to_image_hash"
        private const val ARG_FROM_ACCOUNT = "from_account"
        private const val ARG_QR_AMOUNT = "qr_amount"
        private const val ARG_QR_PURPOSE = "qr_purpose"
        private const val ARG_BML_QR = "bml_qr"
        private const val ARG_AUTO_SCAN = "auto_scan"
        /**
         * Profile types counted as cards. submitTransfer passes membership on as isSrcCard. Loan
         * profiles are not listed here; onViewCreated removes them from the source list anyway.
         */
        private val CARD_TYPES = setOf("BML_PREPAID", "BML_CREDIT", "BML_DEBIT")
        /**
         * In enterBmlQrMode, a scanned target that starts with this prefix sets the BML handler's
         * gatewayQr flag to true, and any other target sets it to false.
         */
        private const val GATEWAY_PREFIX = "https://pay.bml.com.mv/app/"

        /** Prefilled recipient; `bank` is the subtitle shown under the name, `imageBase64` a contact image hash. */
        fun newInstance(accountNumber: String, name: String, bank: String, bankColor: String, imageBase64: String?): TransferFragment =
            TransferFragment().apply {
                // imageBase64 may be null. applyArguments then reads a null image hash, and
                // loadToPhoto keeps the initials avatar.
                arguments = bundleOf(
                    ARG_TO_ACCOUNT to accountNumber, ARG_TO_NAME to name, ARG_TO_SUBTITLE to bank,
                    ARG_TO_COLOR to bankColor, ARG_TO_IMAGE_HASH to imageBase64,
                )
            }

        /** BankAccount is not Parcelable: the number is kept and the account found again in the view model. */
        fun newInstanceFrom(account: BankAccount): TransferFragment =
            TransferFragment().apply { arguments = bundleOf(ARG_FROM_ACCOUNT to account.accountNumber) }

        /** A PayMV QR: its account and name as the recipient, its amount, its purpose as the remarks. */
        fun newInstanceFromQr(qrAccountNumber: String, qrAccountName: String, qrAmount: String?, qrPurpose: String?, fromAccount: String?): TransferFragment =
            TransferFragment().apply {
                // The QR account number also serves as the subtitle. A null amount or purpose is
                // skipped by applyArguments, so those fields stay as they are.
                arguments = bundleOf(
                    ARG_TO_ACCOUNT to qrAccountNumber, ARG_TO_NAME to qrAccountName, ARG_TO_SUBTITLE to qrAccountNumber,
                    ARG_TO_COLOR to "#607D8B", ARG_QR_AMOUNT to qrAmount, ARG_QR_PURPOSE to qrPurpose,
                    ARG_FROM_ACCOUNT to fromAccount,
                )
            }

        /** BML QR pay of the scanned target, from the card or account picked before the scan. */
        fun newInstanceFromBmlQr(target: String, fromAccount: String?): TransferFragment =
            TransferFragment().apply { arguments = bundleOf(ARG_BML_QR to target, ARG_FROM_ACCOUNT to fromAccount) }

        /** The launcher's "scan QR" shortcut: the scanner opens as soon as the screen does. */
        fun newInstanceWithAutoScan(): TransferFragment =
            TransferFragment().apply { arguments = bundleOf(ARG_AUTO_SCAN to true) }

        /** The BML/MIB confirm step (TransferConfirmedHandler): progress in the dialog, then the transfer. */
        @JvmStatic
        fun startConfirmedTransfer(
            isSrcBml: Boolean, fragment: TransferFragment, src: BankAccount, destDisplay: String?, amount: Double?,
            amountStr: String?, remarks: String?, isSrcCard: Boolean, isDestMib: Boolean, currency: String?,
            allAccounts: List<*>, allContacts: List<*>, capturedToPhoto: Bitmap?, fromPhoto: Bitmap?,
            unused: Boolean, bankNameCapture: String?, dialog: AlertDialog, frame: FrameLayout,
        ): Any? {
            // Before the coroutine starts, both dialog buttons are disabled and the dialog is made
            // non-cancelable, so a second tap on Confirm cannot start a second transfer.
            fragment.showProcessingInDialog(dialog, frame)
            // The coroutine runs in the view's lifecycle scope, so destroying the view cancels it.
            // The returned Job is the Any? result that TransferConfirmedHandler passes back.
            return fragment.viewLifecycleOwner.lifecycleScope.launch {
                // Nullable captures become empty strings, or 0.0 for the amount. filterIsInstance
                // narrows the untyped lists, so an element of another type is dropped instead of
                // failing a cast. fromPhoto and unused are not passed on.
                fragment.finishTransfer(
                    dialog, capturedToPhoto, isSrcBml, src, destDisplay.orEmpty(), amountStr.orEmpty(),
                    remarks.orEmpty(), bankNameCapture.orEmpty(), amount ?: 0.0, isSrcCard, isDestMib,
                    currency.orEmpty(), allAccounts.filterIsInstance<BankAccount>(), allContacts.filterIsInstance<BankContact>(),
                )
            }
        }
    }

    /**
     * The binding is non-null only between onCreateView and onDestroyView, and the binding getter
     * throws outside that window. Code that can run late checks _binding first.
     */
    internal var _binding: FragmentTransferBinding? = null
    internal val binding get() = _binding!!
    /**
     * The view model is scoped to the activity, so the accounts and contacts lists are shared with
     * other fragments of the same activity.
     */
    private val viewModel: HomeViewModel by activityViewModels()
    private val app get() = requireActivity().application as BasedBankApp
    /**
     * host is null when the fragment is not attached to a HomeActivity. Its calls use ?. and are
     * skipped in that case.
     */
    private val host get() = activity as? HomeActivity

    /**
     * The recipient picture that goes on the receipt. It is reset to null each time a recipient is
     * shown, so a picture from an earlier recipient cannot reach a new receipt.
     */
    internal var loadedToPhoto: Bitmap? = null
    /**
     * Both strings are empty until a recipient is resolved. submitTransfer sends the number as the
     * destination and shows the name as destDisplay.
     */
    internal var resolvedAccountNumber: String = ""
    internal var resolvedRecipientName: String = ""
    /** The BIC of a looked-up recipient; it names the destination bank on MIB transfers and receipts. */
    private var resolvedBankBic: String = ""
    /**
     * Set to true once a recipient card is shown. It makes lookupRecipient return early, so a new
     * lookup needs clearRecipient first.
     */
    private var isRecipientResolved = false
    /**
     * Null until the user or a preset argument picks an account. Every submit path stops on null,
     * except BML QR mode, which checks for a BML source itself.
     */
    private var selectedSource: BankAccount? = null

    /**
     * Built lazily on first use and kept on the fragment, so it outlives view recreation. It reads
     * the current source through the lambda each time, not a copy taken at creation.
     */
    internal val mibHandler: MibTransferHandler by lazy { MibTransferHandler(this) { selectedSource } }
    /**
     * Stays null until bmlHandler() first creates it. resetRecipientState therefore uses ?. to
     * clear its gatewayQr flag.
     */
    private var bml: BmlTransferHandler? = null
    /**
     * Bitmaps keyed by MIB profile image hash or by ProfileImageStore key. loadFromPhoto and the
     * dropdown rows check this cache before starting any fetch.
     */
    internal val dropdownProfileImageCache = mutableMapOf<String, Bitmap>()
    // These two hold the binding, so they are made again with each view.
    private lateinit var mfaisa: MfaisaTransferHandler
    private lateinit var fahipay: FahipayTransferHandler

    /** BML QR pay: the scanned target and, once looked up, its merchant. */
    private var bmlQrTarget: String? = null
    private var bmlQrInfo: BmlQrPayInfo? = null
    /** A BML transfer sent to an OTP channel, waiting for the code typed into etBmlOtp. */
    private var bmlOtp: Triple<BmlSession, PendingTransfer, BmlOtpChannel>? = null
    /**
     * The running BML/MIB account lookup. A new lookup, clearRecipient and onDestroyView cancel
     * it, so a stale result cannot overwrite a newer recipient.
     */
    private var lookupJob: Job? = null
    /**
     * Kept on the fragment, not the view, so prefilled arguments apply only once. A view rebuilt
     * from the back stack does not refill the recipient or relaunch the auto scanner.
     */
    private var argumentsApplied = false

    /**
     * The launcher is registered as a field initializer, because activity result launchers must be
     * registered before the fragment reaches STARTED.
     */
    private val qrLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A cancelled scan, or a result without the qr_content extra, does nothing.
        val content = result.data?.getStringExtra("qr_content") ?: return@registerForActivityResult
        // Routed as the dashboard routes a scan: a BML pay target first, then a PayMV QR.
        val target = PaymvQrParser.bmlQrPayTarget(content)
        // Both parsers run on every scan, but a BML pay target wins when both match.
        val paymv = PaymvQrParser.parse(content)
        when {
            target != null -> enterBmlQrMode(target)
            // A PayMV QR without an account number counts as invalid. When there is no merchant
            // name, the account number fills the name too.
            paymv?.accountNumber != null -> {
                prefillToDirectly(paymv.accountNumber, paymv.merchantName ?: paymv.accountNumber, paymv.accountNumber, "#607D8B", null)
                paymv.amount?.let { binding.etAmount.setText(it) }
                paymv.purpose?.let { binding.etRemarks.setText(it) }
            }
            else -> Toast.makeText(requireContext(), R.string.transfer_qr_invalid, Toast.LENGTH_SHORT).show()
        }
    }

    /** One handler per screen: it keeps gatewayQr between the QR lookup and the payment. */
    internal fun bmlHandler(): BmlTransferHandler = bml ?: BmlTransferHandler(this) { selectedSource }.also { bml = it }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is inflated without attaching it to the container; the fragment manager adds
        // the root itself.
        _binding = FragmentTransferBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These are rebuilt with each view because they capture the new binding. The lambdas let
        // M-Faisa read the current source, select a source, refresh the button, and re-enable
        // Transfer before showing its receipt.
        mfaisa = MfaisaTransferHandler(
            this, binding, viewModel, { selectedSource }, selectSourceCallback(), { updateTransferButton() },
            { r, bmp -> binding.btnTransfer.isEnabled = true; showReceipt(r, bmp) },
        )
        fahipay = FahipayTransferHandler(this, binding, viewModel)
        // The view starts empty, so nothing resolved under an earlier view is kept.
        resetRecipientState()

        // Runs on every accounts update. Loan profiles are removed before the dropdown and the
        // reselection below.
        viewModel.accounts.observe(viewLifecycleOwner) { all ->
            val sources = all.filter { it.profileType != "BML_LOAN" }
            binding.actvFrom.setAdapter(AccountDropdownAdapter(sources))
            // A refresh brings new balances for the chosen account; the preset one is chosen once.
            val again = selectedSource?.let { s -> sources.find { it.accountNumber == s.accountNumber && it.bank == s.bank } }
            // The preset applies only while no source is chosen. Matching is by account number
            // alone, so if two banks list the same number, the first in the list wins.
            val preset = arguments?.getString(ARG_FROM_ACCOUNT)?.takeIf { selectedSource == null }
                ?.let { n -> sources.find { it.accountNumber == n } }
            (again ?: preset)?.let { selectSourceAccount(it) }
            // Removing the used argument stops a later refresh or a rebuilt view from selecting
            // the preset again over the user's choice.
            if (preset != null) arguments?.remove(ARG_FROM_ACCOUNT)
        }
        binding.actvFrom.setOnItemClickListener { parent, _, pos, _ ->
            selectSourceAccount(parent.getItemAtPosition(pos) as BankAccount)
        }
        // Clearing the source keeps the recipient. With no source, updateTransferButton disables
        // Transfer unless BML QR mode is active.
        binding.btnClearFromInfo.setOnClickListener {
            selectedSource = null
            binding.cardFromInfo.visibility = View.GONE
            binding.tilFrom.visibility = View.VISIBLE
            binding.actvFrom.setText("", false)
            updateTransferButton()
        }

        viewModel.contacts.observe(viewLifecycleOwner) { binding.etTo.setAdapter(ContactDropdownAdapter(it)) }
        // Contacts are requested from the host only when none are cached. Without a HomeActivity
        // host, nothing is requested.
        if (viewModel.contacts.value.isNullOrEmpty()) host?.loadAllContacts()
        binding.etTo.setOnItemClickListener { parent, _, pos, _ ->
            val c = parent.getItemAtPosition(pos) as BankContact
            // A contact suggestion becomes a prefilled recipient. Its nickname is the name, and
            // its bank name and account number form the subtitle.
            prefillToDirectly(c.benefAccount, c.benefNickName, "${c.benefBankName} · ${c.benefAccount}", c.bankColor, c.customerImgHash)
        }
        // The keyboard action starts a lookup. Returning true consumes the event, whichever action
        // it was.
        binding.etTo.setOnEditorActionListener { _, _, _ -> lookupRecipient(); true }
        binding.etTo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit clears the lookup error and re-evaluates the button, because typed text
            // alone can enable Transfer.
            override fun afterTextChanged(s: Editable?) {
                binding.tilTo.error = null
                updateTransferButton()
            }
        })
        binding.btnClearToInfo.setOnClickListener { clearRecipient() }

        binding.btnPickContact.setOnClickListener {
            // The picker gets the current source's account number, or an empty string when none is
            // chosen.
            ContactPickerSheetFragment.newInstance(selectedSource?.accountNumber ?: "")
                .show(childFragmentManager, "contact_picker")
        }
        // Results come through the child fragment manager, bound to the view lifecycle, so the
        // listener is removed together with the view.
        childFragmentManager.setFragmentResultListener(ContactPickerSheetFragment.REQUEST_KEY, viewLifecycleOwner) { _, b ->
            onContactPicked(b)
        }
        binding.btnScanQr.setOnClickListener { qrLauncher.launch(Intent(requireContext(), QrScannerActivity::class.java)) }
        binding.btnTransfer.setOnClickListener { onTransferClicked() }

        // Arguments are applied after every listener and observer is wired, so prefills and the
        // auto scan act on a fully set-up screen.
        if (!argumentsApplied) applyArguments()
        updateTransferButton()
    }

    private fun applyArguments() {
        // The flag is set before the null check, so even a fragment without arguments never tries
        // again.
        argumentsApplied = true
        val args = arguments ?: return
        // Defaults: the name falls back to the account number, the subtitle to an empty string,
        // and the color to the same fallback the QR paths use.
        args.getString(ARG_TO_ACCOUNT)?.let { acct ->
            prefillToDirectly(
                acct, args.getString(ARG_TO_NAME) ?: acct, args.getString(ARG_TO_SUBTITLE).orEmpty(),
                args.getString(ARG_TO_COLOR) ?: "#607D8B", args.getString(ARG_TO_IMAGE_HASH),
            )
        }
        args.getString(ARG_QR_AMOUNT)?.let { binding.etAmount.setText(it) }
        args.getString(ARG_QR_PURPOSE)?.let { binding.etRemarks.setText(it) }
        // A BML QR argument is handled after the prefill. enterBmlQrMode clears any recipient set
        // just above, but only when a BML session exists.
        args.getString(ARG_BML_QR)?.let { enterBmlQrMode(it) }
        // Set only by newInstanceWithAutoScan. Thanks to argumentsApplied, it fires once per
        // fragment, not once per view.
        if (args.getBoolean(ARG_AUTO_SCAN)) qrLauncher.launch(Intent(requireContext(), QrScannerActivity::class.java))
    }

    // ── Source ───────────────────────────────────────────────────────────────

    internal fun selectSourceAccount(account: BankAccount) {
        // The previous source is read before it is overwritten, to decide whether the recipient
        // must be dropped.
        val previous = selectedSource
        selectedSource = account
        // M-Faisa and FahiPay resolve phone numbers their own way, so a recipient found for
        // another kind of source does not carry over (and the other way round).
        val phoneBanks = setOf("MFAISA", "FAHIPAY")
        // Examples: BML to MIB keeps the recipient. BML to MFAISA, or FAHIPAY to MIB, clears it.
        // MFAISA to FAHIPAY also clears it, because the banks differ and one of them is a phone
        // bank. Picking the same bank again never clears.
        if (previous != null && previous.bank != account.bank && (previous.bank in phoneBanks || account.bank in phoneBanks)) {
            clearRecipient()
        }
        // An account with a profile name shows as "Profile · Brief name". M-Faisa accounts never
        // get the prefix.
        val profilePrefix = if (account.profileName.isNotBlank() && account.bank != "MFAISA") "${account.profileName} · " else ""
        binding.tvFromAccountName.text = profilePrefix + account.accountBriefName
        binding.tvFromAccountNumber.text = account.accountNumber
        // Blank parts are removed before joining, so a missing type leaves just the bank name with
        // no stray separator.
        binding.tvFromAccountDetails.text = listOf(account.bank, account.accountTypeName).filter { it.isNotBlank() }.joinToString(" · ")
        // Uses AccountListParser's formatted balance when it returns one; otherwise shows the
        // currency and the raw available balance.
        binding.tvFromBalance.text = AccountListParser.from(account)?.balance ?: "${account.currencyName} ${account.availableBalance}"
        binding.tilFrom.visibility = View.GONE
        binding.cardFromInfo.visibility = View.VISIBLE
        // Any currency other than USD is sent as MVR.
        binding.tilAmount.prefixText = if (account.currencyName == "USD") "USD " else "MVR "
        loadFromPhoto(account)
        updateTransferButton()
    }

    private fun loadFromPhoto(account: BankAccount) {
        // Reset each time because an earlier M-Faisa selection left the view at FIT_CENTER for its
        // logo.
        binding.ivFromPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
        if (account.bank == "MFAISA") {
            binding.ivFromPhoto.scaleType = ImageView.ScaleType.FIT_CENTER
            binding.ivFromPhoto.setImageResource(R.drawable.ooredoo_logo)
            return
        }
        // An initials avatar in the bank's color is shown at once and stays if no picture is
        // found.
        binding.ivFromPhoto.setImageBitmap(contactInitialsBitmap(account.accountBriefName, bankColor(account.bank), dp(40)))
        // Only MIB accounts use their profile image hash. localImageKey gives keys only for BML
        // and FahiPay, so at most one of hash and key is non-null.
        val hash = account.profileImageHash?.takeIf { account.bank == "MIB" }
        val key = localImageKey(account)
        // A cache hit shows the picture immediately and skips the fetch.
        val cached = (hash ?: key)?.let { dropdownProfileImageCache[it] }
        if (cached != null) return showFromPhoto(cached)
        val ctx = requireContext().applicationContext
        // The account's own MIB session, else any MIB session. It is used only in the hash case,
        // and a null session means no fetch.
        val session = app.mibSessionFor(account) ?: mibHandler.getAnySession()
        viewLifecycleOwner.lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                when {
                    hash != null -> session?.let { mibHandler.fetchAvatar(it, hash, true) }
                    key != null -> ProfileImageStore.load(ctx, key)
                    else -> null
                }
            }
            // The picture is applied only if this account is still the selected one, so a slow
            // fetch for an earlier pick does not replace the current photo.
            if (bmp != null && selectedSource == account) showFromPhoto(bmp)
        }
    }

    /** Profile pictures the user set for BML (by profile) and FahiPay (by login), as the contact picker keys them. */
    private fun localImageKey(acc: BankAccount): String? = when (acc.bank) {
        "BML" -> acc.profileId.takeIf { it.isNotBlank() }?.let { ProfileImageStore.bmlKey(it) }
        "FAHIPAY" -> ProfileImageStore.loginIdFromTag(acc.loginTag).takeIf { it.isNotBlank() }?.let { ProfileImageStore.fahipayKey(it) }
        else -> null
    }

    // ── Recipient ────────────────────────────────────────────────────────────

    private fun lookupRecipient() {
        // The text is trimmed. Blank input, or a recipient already resolved, stops here.
        val input = binding.etTo.text?.toString()?.trim().orEmpty()
        if (input.isBlank() || isRecipientResolved) return
        val src = selectedSource
        // M-Faisa receives the raw text. FahiPay and the account lookup receive it normalized by
        // AccountInputParser. A null source also goes to lookupAccount.
        when (src?.bank) {
            "MFAISA" -> mfaisa.searchRecipient(input)
            "FAHIPAY" -> fahipay.lookupRecipient(AccountInputParser.normalize(input))
            else -> lookupAccount(src, AccountInputParser.normalize(input))
        }
    }

    /** BML and MIB sources: LookupAccountInfo asks the source's bank first and the other one after. */
    private fun lookupAccount(src: BankAccount?, accountNumber: String) {
        // With no source, isBml is false and any BML session is used, so a lookup still works
        // before a source is picked.
        val isBml = src?.bank == "BML"
        val bmlSess = if (src != null && isBml) app.bmlSessionFor(src) else app.anyBmlSession()
        val mibSess = mibHandler.getSession()
        // The previous lookup is cancelled first, so only the latest request can fill the card.
        lookupJob?.cancel()
        startLookupLoading()
        lookupJob = viewLifecycleOwner.lifecycleScope.launch {
            // The ref carries an error message out of the IO block. When it stays null, the
            // generic not-found text is shown.
            val error = Ref.ObjectRef<String?>()
            val info = withContext(Dispatchers.IO) { lookupAccountInfo(isBml, bmlSess, accountNumber, mibSess, error) }
            // Loading stops before the result is checked, so the refresh indicator clears on both
            // the success and failure paths.
            stopLookupLoading()
            if (info == null) {
                binding.tilTo.error = error.element ?: getString(R.string.transfer_account_not_found)
                return@launch
            }
            showResolvedAccount(info)
        }
    }

    private fun showResolvedAccount(info: MibIpsAccountInfo) {
        // All four recipient fields are set together. The BIC is kept because MIB transfers and
        // receipts use it as the destination bank.
        resolvedAccountNumber = info.accountNumber
        resolvedRecipientName = info.accountName
        resolvedBankBic = info.bankBic
        isRecipientResolved = true
        binding.tvToAccountName.text = info.accountName
        // The BIC is shown through bankLabel, and that label picks the avatar color. A BIC mapped
        // to "MIB" gets the MIB color; an unmapped BIC gets the default color.
        binding.tvToBankBic.text = bankLabel(info.bankBic)
        binding.tvToAccountDetails.text = listOf(info.accountNumber, info.currency).filter { it.isNotBlank() }.joinToString(" · ")
        binding.tvToAccountDetails.visibility = View.VISIBLE
        binding.tvToBalance.visibility = View.GONE
        binding.ivToPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
        binding.ivToPhoto.setImageBitmap(contactInitialsBitmap(info.accountName, bankColor(bankLabel(info.bankBic)), dp(40)))
        // Cleared until loadToPhoto brings a picture for this recipient. Without a matching
        // contact, the receipt gets no photo.
        loadedToPhoto = null
        showToCard()
        // A saved contact with this account brings its picture.
        loadToPhoto(viewModel.contacts.value?.firstOrNull { it.benefAccount == info.accountNumber }?.customerImgHash)
        updateTransferButton()
        // Focus moves to the amount, since the recipient is now done.
        focusAmount()
    }

    /** A recipient known without a lookup (contact, QR, carrier service): shown with an initials avatar. */
    fun prefillToDirectly(accountNumber: String, name: String, subtitle: String, colorHex: String, imageHash: String?) {
        // The BIC is blanked, so bankLabel("") gives an empty receiver bank, and
        // buildTransferConfirmView drops it from the "account · bank" line.
        resolvedAccountNumber = accountNumber
        resolvedRecipientName = name
        resolvedBankBic = ""
        isRecipientResolved = true
        binding.tilTo.error = null
        binding.tvToAccountName.text = name
        binding.tvToBankBic.text = subtitle
        binding.tvToAccountDetails.visibility = View.GONE
        binding.tvToBalance.visibility = View.GONE
        binding.ivToPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
        binding.ivToPhoto.setImageBitmap(contactInitialsBitmap(name, colorHex, dp(40)))
        loadedToPhoto = null
        showToCard()
        loadToPhoto(imageHash)
        updateTransferButton()
    }

    /** Contact images are MIB contact hashes; picks of own accounts ("local:" keys) keep the initials. */
    private fun loadToPhoto(hash: String?) {
        if (hash.isNullOrBlank() || hash.startsWith("local:")) return
        // Without any MIB session nothing is fetched, and the initials remain.
        val session = mibHandler.getAnySession() ?: return
        // The current recipient is captured, so a picture that arrives after the recipient changed
        // is discarded.
        val forAccount = resolvedAccountNumber
        viewLifecycleOwner.lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) { mibHandler.fetchAvatar(session, hash, false) }
            if (bmp != null && resolvedAccountNumber == forAccount) showToPhoto(bmp)
        }
    }

    private fun onContactPicked(b: Bundle) {
        // A result without an account number is ignored.
        val acct = b.getString(ContactPickerSheetFragment.KEY_ACCOUNT_NUMBER) ?: return
        // The "bmlqr:" and "mfaisaqr:" prefixes are checked before the source bank, so they take
        // effect for any source, or none.
        val bank = selectedSource?.bank
        when {
            acct.startsWith("bmlqr:") -> enterBmlQrMode(acct.removePrefix("bmlqr:"))
            acct.startsWith("mfaisaqr:") -> mfaisa.lookupQrMerchant(acct.removePrefix("mfaisaqr:"))
            // Phone-number sources must look the number up to reach their wallet or service.
            bank == "MFAISA" || bank == "FAHIPAY" -> {
                // Setting the text fires the TextWatcher, which clears the error, and then the
                // lookup runs on the new number.
                binding.etTo.setText(acct)
                lookupRecipient()
            }
            else -> prefillToDirectly(
                acct, b.getString(ContactPickerSheetFragment.KEY_LABEL) ?: acct,
                b.getString(ContactPickerSheetFragment.KEY_SUBTITLE).orEmpty(),
                b.getString(ContactPickerSheetFragment.KEY_COLOR) ?: "#607D8B",
                b.getString(ContactPickerSheetFragment.KEY_IMAGE_HASH),
            )
        }
    }

    private fun showToCard() {
        // The recipient card replaces the entry field and both picker buttons.
        binding.tilTo.visibility = View.GONE
        binding.btnPickContact.visibility = View.GONE
        binding.btnScanQr.visibility = View.GONE
        binding.cardToInfo.visibility = View.VISIBLE
    }

    fun resetToFieldVisibility() {
        binding.tilTo.visibility = View.VISIBLE
        binding.btnPickContact.visibility = View.VISIBLE
        binding.btnScanQr.visibility = View.VISIBLE
        binding.cardToInfo.visibility = View.GONE
    }

    /**
     * Resets the data only: recipient, BML QR mode and pending OTP. clearRecipient adds the view
     * reset, and onViewCreated uses this on its own because the new view starts empty.
     */
    private fun resetRecipientState() {
        resolvedAccountNumber = ""
        resolvedRecipientName = ""
        resolvedBankBic = ""
        isRecipientResolved = false
        loadedToPhoto = null
        bmlQrTarget = null
        bmlQrInfo = null
        bml?.gatewayQr = false
        bmlOtp = null
    }

    private fun clearRecipient() {
        // Cancelling first stops an in-flight lookup from showing the old recipient again after
        // the reset.
        lookupJob?.cancel()
        resetRecipientState()
        mfaisa.clearState()
        mfaisa.clearQrMerchant()
        fahipay.clearState()
        // Unlocks the amount field that a fixed-amount BML QR locked.
        binding.tilAmount.isEnabled = true
        binding.layoutBmlChannelSelection.visibility = View.GONE
        binding.tvBmlOtpSentVia.visibility = View.GONE
        binding.tilBmlOtp.visibility = View.GONE
        binding.etBmlOtp.setText("")
        // Clearing etTo fires the TextWatcher, which also updates the button; the explicit call
        // below covers the case where the field was already empty.
        binding.etTo.setText("")
        binding.tilTo.error = null
        resetToFieldVisibility()
        updateTransferButton()
    }

    /**
     * Runs after a receipt. It also empties the amount and remarks, which clearRecipient keeps.
     */
    internal fun clearForm() {
        clearRecipient()
        binding.etAmount.setText("")
        binding.etRemarks.setText("")
        binding.tilAmount.error = null
    }

    fun startLookupLoading() {
        // Transfer is disabled during a lookup. stopLookupLoading re-evaluates the button instead
        // of simply enabling it.
        host?.setRefreshing(true)
        binding.btnTransfer.isEnabled = false
    }

    fun stopLookupLoading() {
        host?.setRefreshing(false)
        // The guard lets this run safely after the binding is gone; the refresh indicator is still
        // turned off.
        if (_binding != null) updateTransferButton()
    }

    fun focusAmount() {
        binding.etAmount.requestFocus()
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.etAmount, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Transfer acts once a source is chosen and a recipient is resolved, or typed (it then looks it up). */
    private fun updateTransferButton() {
        // Callbacks may call this after the view is gone; it just returns then.
        val b = _binding ?: return
        val typed = !b.etTo.text.isNullOrBlank()
        b.btnTransfer.isEnabled = when {
            // In BML QR mode only the merchant lookup matters, even with no source chosen.
            // payBmlQr then asks for a BML account.
            bmlQrTarget != null -> bmlQrInfo != null
            selectedSource == null -> false
            // M-Faisa is enabled by a ready recipient, a QR merchant, or any typed text; the last
            // lets the button start a lookup.
            selectedSource?.bank == "MFAISA" -> mfaisa.isRecipientReady || mfaisa.hasQrMerchant || typed
            else -> isRecipientResolved || typed
        }
    }

    // ── Transfer ─────────────────────────────────────────────────────────────

    private fun onTransferClicked() {
        // QR mode is checked before the source, and a pending OTP is checked before the bank
        // dispatch.
        if (bmlQrTarget != null) return payBmlQr()
        val src = selectedSource ?: return
        // A pending BML OTP takes over the button, whatever is typed in the To field.
        if (bmlOtp != null) return submitBmlOtp()
        when (src.bank) {
            "MFAISA" -> when {
                mfaisa.hasQrMerchant -> mfaisa.submitQrPayment()
                mfaisa.isRecipientReady -> mfaisa.submit()
                else -> lookupRecipient()
            }
            // No client in the app can pay a reload, bill or Raastas yet.
            "FAHIPAY" -> if (fahipay.service != null) {
                // A resolved carrier service only shows a notice. Without one, the button starts a
                // lookup.
                Toast.makeText(requireContext(), R.string.work_in_progress, Toast.LENGTH_SHORT).show()
            } else lookupRecipient()
            else -> if (isRecipientResolved) submitTransfer(src) else lookupRecipient()
        }
    }

    /** The amount the code accepts: a number above zero. */
    private fun validAmount(): Double? {
        val amount = binding.etAmount.text?.toString()?.trim()?.toDoubleOrNull()
        if (amount == null || amount <= 0) {
            binding.tilAmount.error = "Enter a valid amount"
            return null
        }
        binding.tilAmount.error = null
        return amount
    }

    /**
     * True when the stored BML credentials for this login, found by loginTag without its "bml_"
     * prefix, hold a non-blank OTP seed. Missing credentials count as having no seed.
     */
    private fun hasBmlSeed(src: BankAccount) =
        !CredentialStore(requireContext()).loadBmlCredentials(src.loginTag.removePrefix("bml_"))?.otpSeed.isNullOrBlank()

    /** BML and MIB: confirm, then FinishTransfer; a BML login without a stored seed asks for an OTP channel. */
    private fun submitTransfer(src: BankAccount) {
        // An invalid amount stops here, with the error shown on the field. A valid 12.5 is
        // formatted below as "12.50".
        val amount = validAmount() ?: return
        // MIB is sent this text, so its decimal point is a dot whatever the locale.
        val amountStr = "%.2f".format(Locale.US, amount)
        val remarks = binding.etRemarks.text?.toString()?.trim().orEmpty()
        val isSrcBml = src.bank == "BML"
        // Card profiles are flagged so FinishTransfer can treat them apart.
        val isSrcCard = src.profileType in CARD_TYPES
        // The destination counts as MIB only when AccountInputParser detects an MIB account number
        // in the resolved number.
        val isDestMib = AccountInputParser.detect(resolvedAccountNumber) == AccountInputParser.InputType.MIB_ACCOUNT
        // Any non-USD currency is sent as MVR, which matches the amount prefix set in
        // selectSourceAccount.
        val currency = if (src.currencyName == "USD") "USD" else "MVR"
        val destDisplay = resolvedRecipientName
        val confirmView = buildTransferConfirmView(
            currency, amountStr, senderName = src.accountBriefName, senderAccount = src.accountNumber,
            channelBank = src.bank, receiverName = destDisplay, receiverAccount = resolvedAccountNumber,
            receiverBank = bankLabel(resolvedBankBic),
        )
        // The biometric prompt subtitle, for example "MVR 12.50 → Name".
        val subtitle = "$currency $amountStr → $destDisplay"
        // A BML login without a stored seed goes from the confirm dialog to the OTP channel flow
        // instead of FinishTransfer.
        if (isSrcBml && !hasBmlSeed(src)) {
            showConfirmWithBiometric(getString(R.string.transfer), confirmView, subtitle) { dlg, _ ->
                dlg.dismiss()
                startBmlOtpChannels(src, amount, remarks, isDestMib, currency, destDisplay)
            }
            return
        }
        // Values are captured at this point, so edits made while the dialog is open do not change
        // the transfer. loadedToPhoto is also taken as it is now.
        val confirmed = TransferConfirmedHandler(
            isSrcBml, this, src, destDisplay, amount, amountStr, remarks, isSrcCard, isDestMib, currency,
            viewModel.accounts.value.orEmpty(), viewModel.contacts.value.orEmpty(), loadedToPhoto, null, false,
            resolvedBankBic,
        )
        showConfirmWithBiometric(getString(R.string.transfer), confirmView, subtitle) { dlg, frame -> confirmed(dlg, frame) }
    }

    /** No stored seed: the user picks where BML sends the code (the inline channel list), then types it. */
    private fun startBmlOtpChannels(src: BankAccount, amount: Double, remarks: String, isDestMib: Boolean, currency: String, destDisplay: String) {
        // The source's own BML session is required. Without it, a toast is shown and no request is
        // made.
        val sess = app.bmlSessionFor(src) ?: run {
            Toast.makeText(requireContext(), R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        val handler = bmlHandler()
        // The recipient number is captured before the coroutine, so later edits do not affect this
        // request.
        val toAccount = resolvedAccountNumber
        host?.setRefreshing(true)
        viewLifecycleOwner.lifecycleScope.launch {
            val prepared = withContext(Dispatchers.IO) {
                try {
                    // Prepares the transfer and fetches the channels in one IO block. An
                    // IOException from either call leads to the no-internet banner; other
                    // exceptions are not caught here.
                    handler.prepareTransfer(src, sess, toAccount, destDisplay, amount, remarks, isDestMib, currency) to
                        handler.fetchTransferOtpChannels(sess)
                } catch (_: IOException) { null }
            }
            host?.setRefreshing(false)
            // Returns if the view is already gone when the calls finish.
            if (_binding == null) return@launch
            if (prepared == null) {
                host?.showConnectivityBanner(getString(R.string.connectivity_no_internet))
                return@launch
            }
            val (pending, channels) = prepared
            when {
                // A null pending transfer is reported as account not found; an empty channel list
                // as OTP unavailable.
                pending == null -> Toast.makeText(requireContext(), R.string.transfer_account_not_found, Toast.LENGTH_LONG).show()
                channels.isEmpty() -> Toast.makeText(requireContext(), "OTP unavailable", Toast.LENGTH_LONG).show()
                else -> {
                    // Old channel buttons are removed first, so a repeated attempt does not stack
                    // them.
                    binding.containerBmlChannels.removeAllViews()
                    channels.forEach { ch ->
                        binding.containerBmlChannels.addView(MaterialButton(requireContext()).apply {
                            // For example, description "SMS" and masked "***12" give "SMS ·
                            // ***12". A blank part is left out.
                            text = listOf(ch.description, ch.masked).filter { it.isNotBlank() }.joinToString(" · ")
                            // Every channel button sends the code for the same prepared transfer.
                            setOnClickListener { sendBmlOtp(sess, pending, ch) }
                        })
                    }
                    binding.layoutBmlChannelSelection.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun sendBmlOtp(sess: BmlSession, pending: PendingTransfer, ch: BmlOtpChannel) {
        host?.setRefreshing(true)
        viewLifecycleOwner.lifecycleScope.launch {
            val sent = withContext(Dispatchers.IO) { bmlHandler().initiateOtpChannel(sess, pending, ch) }
            host?.setRefreshing(false)
            if (!sent) {
                Toast.makeText(requireContext(), "Transfer failed", Toast.LENGTH_LONG).show()
                return@launch
            }
            // Storing the triple switches the Transfer button to submitBmlOtp.
            bmlOtp = Triple(sess, pending, ch)
            binding.layoutBmlChannelSelection.visibility = View.GONE
            // Shows the masked destination when there is one, otherwise the channel description.
            binding.tvBmlOtpSentVia.text = getString(R.string.transfer_otp_sent_via, ch.masked.ifBlank { ch.description })
            binding.tvBmlOtpSentVia.visibility = View.VISIBLE
            binding.tilBmlOtp.visibility = View.VISIBLE
            binding.etBmlOtp.requestFocus()
        }
    }

    /** The typed code confirms the pending transfer; a refused code leaves it pending for another try. */
    private fun submitBmlOtp() {
        // Does nothing when no OTP is pending.
        val (sess, pending, ch) = bmlOtp ?: return
        val otp = binding.etBmlOtp.text?.toString()?.trim().orEmpty()
        // Any text that is not exactly six characters long is rejected before a request is made.
        if (otp.length != 6) {
            binding.tilBmlOtp.error = "Enter 6 digits"
            return
        }
        binding.tilBmlOtp.error = null
        binding.btnTransfer.isEnabled = false
        host?.setRefreshing(true)
        viewLifecycleOwner.lifecycleScope.launch {
            // bmlOtp stays set after a refusal, so the user can type the code again without
            // choosing a channel again.
            val (ok, error, receipt) = withContext(Dispatchers.IO) { bmlHandler().verifyOtp(sess, pending, otp, ch.channel) }
            host?.setRefreshing(false)
            binding.btnTransfer.isEnabled = true
            when {
                ok && receipt != null -> showReceipt(receipt, loadedToPhoto)
                // "CONNECTIVITY" is a marker error that shows the network banner; any other error
                // text is shown as a toast.
                error == "CONNECTIVITY" -> host?.showConnectivityBanner(getString(R.string.connectivity_no_internet))
                else -> Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** FinishTransfer's success branch, for the paths that don't go through it. */
    private fun showReceipt(receipt: TransferReceiptData, toPhoto: Bitmap?) {
        // The receipt is saved before the form is cleared and the receipt screen is pushed.
        ReceiptStore.save(requireContext(), receipt)
        clearForm()
        val act = requireActivity() as HomeActivity
        // Triggers a balance refresh, then shows the receipt with this screen on the back stack.
        act.triggerRefresh()
        act.showWithBackStack(TransferReceiptFragment.newInstance(receipt, toPhoto))
    }

    // ── BML QR pay ───────────────────────────────────────────────────────────

    /** The merchant of the pay request replaces the recipient; a fixed amount is locked in. */
    private fun enterBmlQrMode(target: String) {
        // Any BML session is enough for the lookup; the paying account is checked later, in
        // payBmlQr.
        val session = app.anyBmlSession() ?: run {
            Toast.makeText(requireContext(), R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // Clearing first drops the old recipient, OTP and QR state. bmlQrTarget is set afterwards,
        // because clearRecipient nulls it.
        clearRecipient()
        bmlQrTarget = target
        bmlHandler().gatewayQr = target.startsWith(GATEWAY_PREFIX)
        // The entry row is hidden, and the card stays hidden until the merchant is known.
        showToCard()
        binding.cardToInfo.visibility = View.GONE
        startLookupLoading()
        viewLifecycleOwner.lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                // The lookup returns a Result; a failure becomes null here.
                bmlHandler().lookupQrMerchant(session, PaymvQrParser.bmlPayRequestKey(target))
            }.getOrNull()
            stopLookupLoading()
            // The result is dropped if the view is gone, or if a newer scan or a clear replaced
            // the target meanwhile.
            if (_binding == null || bmlQrTarget != target) return@launch
            if (info == null) {
                Toast.makeText(requireContext(), R.string.bml_qr_lookup_failed, Toast.LENGTH_LONG).show()
                clearRecipient()
                return@launch
            }
            bmlQrInfo = info
            // Requests without a fixed amount are merchants one pays again, so they go to recents.
            if (info.amount == 0.0) {
                RecentsCache.save(requireContext(), RecentPick(
                    "bmlqr:$target", info.merchantName, info.merchantAddress.ifBlank { "BML Merchant" }, "#0066A1", null, false,
                ))
            }
            binding.tvToAccountName.text = info.merchantName
            binding.tvToBankBic.text = info.merchantAddress
            binding.tvToAccountDetails.visibility = View.GONE
            binding.tvToBalance.visibility = View.GONE
            binding.ivToPhoto.setImageBitmap(contactInitialsBitmap(info.merchantName, "#0066A1", dp(40)))
            binding.cardToInfo.visibility = View.VISIBLE
            // A positive amount is filled in with a dot decimal and the field is locked;
            // clearRecipient unlocks it later.
            if (info.amount > 0) {
                binding.etAmount.setText("%.2f".format(Locale.US, info.amount))
                binding.tilAmount.isEnabled = false
            }
            updateTransferButton()
        }
    }

    private fun payBmlQr() {
        // Does nothing until the merchant lookup has finished.
        val info = bmlQrInfo ?: return
        // Only a BML account can pay a BML QR, whatever source is shown.
        val src = selectedSource?.takeIf { it.bank == "BML" } ?: run {
            Toast.makeText(requireContext(), R.string.bml_qr_select_account, Toast.LENGTH_SHORT).show()
            return
        }
        val amount = validAmount() ?: return
        // The account's internal id is required for the payment; a blank id stops here with a
        // toast.
        if (src.internalId.isBlank()) {
            Toast.makeText(requireContext(), R.string.transfer_missing_internal_id, Toast.LENGTH_SHORT).show()
            return
        }
        val session = app.bmlSessionFor(src) ?: run {
            Toast.makeText(requireContext(), R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // Without a stored seed the authenticator code is typed in; ExecuteQrPayment falls back to it.
        val typedOtp = binding.etBmlOtp.text?.toString()?.trim().orEmpty()
        // Seeded logins skip this check. Other logins must first type six characters, and the OTP
        // field is revealed for that.
        if (!hasBmlSeed(src) && typedOtp.length != 6) {
            binding.tilBmlOtp.visibility = View.VISIBLE
            binding.tilBmlOtp.error = "Enter 6 digits"
            return
        }
        val amountStr = "%.2f".format(amount)
        val remarks = binding.etRemarks.text?.toString()?.trim().orEmpty()
        val confirmView = buildTransferConfirmView(
            info.currency, amountStr, senderName = src.accountBriefName, senderAccount = src.accountNumber,
            channelBank = "BML", receiverName = info.merchantName, receiverAccount = info.merchantAddress,
            receiverBank = "BML QR Merchant",
        )
        // Confirming runs the payment. The dialog is dismissed when the call returns, whatever the
        // result.
        showConfirmWithBiometric(getString(R.string.transfer), confirmView, "${info.currency} $amountStr → ${info.merchantName}") { dlg, frame ->
            showProcessingInDialog(dlg, frame)
            viewLifecycleOwner.lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    // The loginTag without "bml_" identifies the stored credentials. typedOtp is
                    // either empty (seeded login) or six characters long.
                    bmlHandler().executeQrPayment(session, src.internalId, info, amount, src.loginTag.removePrefix("bml_"), typedOtp)
                }
                dlg.dismiss()
                if (_binding == null) return@launch
                when {
                    // A null result means the payment never started; an unsuccessful one shows the
                    // server's error message.
                    result == null -> Toast.makeText(requireContext(), "Failed to initiate payment", Toast.LENGTH_LONG).show()
                    !result.success -> Toast.makeText(requireContext(), result.errorMessage, Toast.LENGTH_LONG).show()
                    else -> showReceipt(TransferReceiptData(
                        bank = "BML", amount = result.amount.ifBlank { amountStr },
                        currency = result.currency.ifBlank { info.currency }, fromLabel = src.accountBriefName,
                        fromColorHex = "#0066A1", toLabel = result.merchant.ifBlank { info.merchantName },
                        toAccount = info.merchantAddress, toBank = "BML", remarks = remarks,
                        bmlFromName = src.accountBriefName, bmlReference = info.requestId,
                        bmlTimestamp = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(Date()),
                        bmlMessage = getString(R.string.bml_qr_payment_success),
                    ), null)
                }
            }
        }
    }

    // ── Confirm dialog ───────────────────────────────────────────────────────

    /** What a transfer will do, shown in the confirm dialogs. */
    fun buildTransferConfirmView(
        currency: String, amount: String, senderName: String, senderAccount: String, channelBank: String,
        receiverName: String, receiverAccount: String, receiverBank: String,
    ): View {
        val ctx = requireContext()
        // Builds one TextView. The top padding spaces each section label from the line above it.
        fun line(text: String, size: Float, top: Int = 0, bold: Boolean = false) = TextView(ctx).apply {
            this.text = text
            textSize = size
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, top, 0, 0)
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(12), dp(24), dp(4))
            addView(line("$currency $amount", 24f, bold = true))
            addView(line(getString(R.string.label_from), 12f, dp(12)))
            addView(line(senderName, 16f))
            // Blank parts are filtered out, so a missing bank leaves just the account number with
            // no trailing separator.
            addView(line(listOf(senderAccount, channelBank).filter { it.isNotBlank() }.joinToString(" · "), 13f))
            addView(line(getString(R.string.label_to), 12f, dp(12)))
            addView(line(receiverName, 16f))
            addView(line(listOf(receiverAccount, receiverBank).filter { it.isNotBlank() }.joinToString(" · "), 13f))
        }
    }

    /**
     * The confirm dialog; its Confirm button stays open for the caller, which shows progress in the
     * frame. With "confirm transfers with biometrics" on and a biometric enrolled, the prompt comes first.
     */
    fun showConfirmWithBiometric(title: String, confirmView: View, biometricSubtitle: String, onConfirmed: (AlertDialog, FrameLayout) -> Unit) {
        val ctx = requireContext()
        // The summary is wrapped in a frame, so showProcessingInDialog can swap it for a spinner.
        val frame = FrameLayout(ctx).apply { addView(confirmView) }
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setView(frame)
            .setPositiveButton(R.string.transfer_confirm, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The setting is read on every tap, so turning it on or off takes effect without
            // reopening the dialog.
            val enabled = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("biometrics_transfer_confirm", false)
            // Only weak-class biometrics are required. Any state other than success, such as none
            // enrolled, skips the prompt.
            val available = BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
            if (enabled && available) {
                // The confirm action is handed to BiometricPromptCallback instead of running here.
                BiometricPrompt(this, ContextCompat.getMainExecutor(ctx), BiometricPromptCallback(onConfirmed, dialog, frame, this))
                    .authenticate(
                        BiometricPrompt.PromptInfo.Builder()
                            .setTitle(getString(R.string.biometric_transfer_title))
                            .setSubtitle(biometricSubtitle)
                            .setNegativeButtonText(getString(android.R.string.cancel))
                            .build(),
                    )
            } else {
                // When biometrics are not required or not available, the caller's action runs at
                // once.
                onConfirmed(dialog, frame)
            }
        }
    }

    /** A spinner replaces the summary and the buttons stop working; the caller dismisses the dialog. */
    fun showProcessingInDialog(dialog: AlertDialog, frame: FrameLayout) {
        // The summary is removed and a centered spinner with vertical margins takes its place.
        frame.removeAllViews()
        frame.addView(ProgressBar(requireContext()), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
        ).apply { setMargins(0, dp(24), 0, dp(24)) })
        // getButton can return null, so ?. is used.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        // Back presses and outside taps no longer close the dialog, so only the caller's dismiss
        // ends it.
        dialog.setCancelable(false)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Maps two BICs to short bank names, ignoring case; any other value is returned unchanged.
     * "madvmvmv" gives "MIB", and "" stays "".
     */
    private fun bankLabel(bic: String) = when (bic.uppercase()) {
        "MADVMVMV" -> "MIB"
        "MALBMVMV" -> "BML"
        else -> bic
    }

    /**
     * Unknown values, including a raw BIC passed through bankLabel, get the default color.
     */
    private fun bankColor(bank: String) = when (bank) {
        "BML" -> "#0066A1"
        "MIB" -> "#FE860E"
        "MFAISA" -> "#ED1C24"
        "FAHIPAY" -> "#FF6B00"
        else -> "#607D8B"
    }

    override fun onResume() {
        super.onResume()
        // The activity title is set on every resume, so it comes back after another screen changed
        // it.
        requireActivity().title = getString(R.string.transfer)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the lookup before dropping the binding. Other coroutines in the view lifecycle
        // scope are cancelled by the lifecycle itself.
        lookupJob?.cancel()
        _binding = null
    }

    /** Source accounts in the "From" dropdown, with the account's picture or its bank's logo. */
    inner class AccountDropdownAdapter(val items: List<BankAccount>) : BaseAdapter(), Filterable {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The row is bound fresh on each call, so a recycled row shows nothing left over from
            // its previous account.
            val account = items[position]
            // The row binding is kept in the root's tag so recycled rows skip inflation.
            val row = convertView?.tag as? ItemAccountDropdownBinding
                ?: ItemAccountDropdownBinding.inflate(LayoutInflater.from(parent.context), parent, false).also { it.root.tag = it }
            val profilePrefix = if (account.profileName.isNotBlank() && account.bank != "MFAISA") "${account.profileName} · " else ""
            row.tvDropdownAccountName.text = profilePrefix + account.accountBriefName
            row.tvDropdownAccountNumber.text = account.accountNumber
            row.tvDropdownAccountType.text = account.accountTypeName
            // Unlike the From card, the dropdown shows the raw balance, not AccountListParser's
            // formatted text.
            row.tvDropdownBalance.text = "${account.currencyName} ${account.availableBalance}"
            bindImage(row.ivDropdownCardLogo, account)
            return row.root
        }
        /**
         * Filtering is delegated to AccountDropdownFilter.
         */
        override fun getFilter(): Filter = AccountDropdownFilter(this)

        private fun bindImage(iv: com.google.android.material.imageview.ShapeableImageView, account: BankAccount) {
            // The bank logo is shown first. BML uses the card network icon when one exists; any
            // bank not listed falls to the last logo resource.
            iv.setImageResource(when (account.bank) {
                "BML" -> BmlCardParser.cardNetworkIcon(account) ?: R.drawable.bml_logo_vector
                "MIB" -> R.drawable.mib_logo
                "FAHIPAY" -> R.drawable.fahipay_logo
                else -> R.drawable.ooredoo_logo
            })
            val hash = account.profileImageHash?.takeIf { account.bank == "MIB" }
            val key = hash ?: localImageKey(account)
            // The view's tag records the key this row now needs, or null when the account has no
            // picture to load.
            iv.tag = key
            if (key == null) return
            // A cached picture is applied at once, with no coroutine.
            dropdownProfileImageCache[key]?.let { iv.setImageBitmap(it); return }
            // MIB rows fetch by hash with any MIB session; other rows load by local key.
            viewLifecycleOwner.lifecycleScope.launch(
                block = if (hash != null) AccountDropdownMibImageUpdater(this@TransferFragment, hash, iv, mibHandler.getAnySession())
                else AccountDropdownImageUpdater(this@TransferFragment, key, iv),
            )
        }
    }

    /** Contact suggestions under "To" as the user types. */
    inner class ContactDropdownAdapter(val source: List<BankContact>) : BaseAdapter(), Filterable {
        /**
         * Starts empty, and the rows shown are only those in filtered, not the whole source list.
         */
        var filtered: List<BankContact> = emptyList()
        /** Contacts can't be paid from M-Faisa or FahiPay, and a resolved recipient needs none. */
        fun isDisabled(): Boolean = selectedSource?.bank == "MFAISA" || selectedSource?.bank == "FAHIPAY" || isRecipientResolved
        override fun getCount() = filtered.size
        override fun getItem(position: Int) = filtered[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val c = filtered[position]
            val row = convertView?.tag as? ItemPickerRowBinding
                ?: ItemPickerRowBinding.inflate(LayoutInflater.from(parent.context), parent, false).also { it.root.tag = it }
            // The nickname is shown, or the full name when the nickname is blank; the avatar below
            // uses the same text.
            row.tvPrimary.text = c.benefNickName.ifBlank { c.benefName }
            row.tvSecondary.text = "${c.benefBankName} · ${c.benefAccount}"
            row.tvBalance.visibility = View.GONE
            row.ivIcon.setImageBitmap(contactInitialsBitmap(c.benefNickName.ifBlank { c.benefName }, c.bankColor, dp(40)))
            return row.root
        }
        /**
         * Filtering is delegated to ContactDropdownFilter, which works on this adapter.
         */
        override fun getFilter(): Filter = ContactDropdownFilter(this)
    }
}
