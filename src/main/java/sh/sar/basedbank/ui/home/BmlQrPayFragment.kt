/*
 * Pays a BML merchant from a scanned QR URL passed in as a fragment argument. onViewCreated wires
 * the amount field and buttons, then lookupMerchant fetches the merchant on an IO coroutine and
 * populateMerchant fills the merchant card, locking the amount when the QR fixes it. The account
 * dropdown is fed from the activity-scoped HomeViewModel and is limited to BML accounts.
 * merchantInfo and selectedAccount are the shared state that updatePayButton checks before
 * enabling Pay. initiatePay validates and asks for confirmation, executePay runs the
 * initiate-then-confirm calls with an OTP, and showSuccessDialog ends the flow by going back.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlQrPayClient
import sh.sar.basedbank.api.bml.BmlQrPayInfo
import sh.sar.basedbank.api.bml.BmlQrPayResult
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentBmlQrPayBinding
import sh.sar.basedbank.databinding.ItemAccountDropdownBinding
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.RecentPick
import sh.sar.basedbank.util.RecentsCache
import sh.sar.basedbank.util.Totp

class BmlQrPayFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the coroutines below check _binding
     * for null before touching views, because `binding` would throw once the view is gone.
     */
    private var _binding: FragmentBmlQrPayBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so the accounts list comes from the same HomeViewModel instance
     * the activity and other fragments use.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    /**
     * Both fields must be non-null before Pay can be enabled or a payment started; they are set
     * from the lookup result and the dropdown or preselect.
     */
    private var merchantInfo: BmlQrPayInfo? = null
    private var selectedAccount: BankAccount? = null

    /**
     * Pixel multiplier for dp sizes, e.g. on a density of 3.0 the 24dp padding becomes 72px.
     */
    private val dp get() = resources.displayMetrics.density

    companion object {
        private const val ARG_QR_URL = "qr_url"
        private const val ARG_FROM_ACCOUNT = "from_account"
        /**
         * The from-account is written only when given, so setupFromDropdown reads null and skips
         * preselection otherwise.
         */
        fun newInstance(qrUrl: String, fromAccountNumber: String? = null) = BmlQrPayFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_QR_URL, qrUrl)
                if (fromAccountNumber != null) putString(ARG_FROM_ACCOUNT, fromAccountNumber)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBmlQrPayBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The dropdown observer is registered before the lookup starts, so accounts and merchant info
     * can arrive in either order; updatePayButton is re-run after each one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupFromDropdown()
        binding.etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updatePayButton() }
        })

        // Clearing the chosen account swaps the card back for the dropdown; passing false to
        // setText keeps the filter from popping the list open.
        binding.btnClearFromInfo.setOnClickListener {
            selectedAccount = null
            binding.cardFromInfo.visibility = View.GONE
            binding.tilFrom.visibility = View.VISIBLE
            binding.actvFrom.setText("", false)
            updatePayButton()
        }

        binding.btnPay.setOnClickListener { initiatePay() }

        // Without a QR URL there is nothing to look up, so the fragment closes itself.
        val qrUrl = arguments?.getString(ARG_QR_URL)
        if (qrUrl != null) {
            lookupMerchant(qrUrl)
        } else {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun setupFromDropdown() {
        // Runs again on every accounts emission, rebuilding the adapter; loan and credit profiles
        // are excluded because only BML accounts of other profile types are offered as a source.
        viewModel.accounts.observe(viewLifecycleOwner) { allAccounts ->
            val bmlAccounts = allAccounts.filter { it.bank == "BML" && it.profileType != "BML_LOAN" && it.profileType != "BML_CREDIT" }
            val adapter = BmlAccountAdapter(bmlAccounts)
            binding.actvFrom.setAdapter(adapter)
            binding.actvFrom.setOnItemClickListener { _, _, pos, _ ->
                val account = adapter.getItem(pos)
                selectedAccount = account
                showFromCard(account)
                updatePayButton()
            }
            // The preselect applies only while nothing is selected, so a later emission never
            // overrides the user's pick; if no account number matches, the dropdown simply stays
            // visible.
            val preselectAccount = arguments?.getString(ARG_FROM_ACCOUNT)
            if (preselectAccount != null && selectedAccount == null) {
                bmlAccounts.find { it.accountNumber == preselectAccount }?.let { account ->
                    selectedAccount = account
                    showFromCard(account)
                    updatePayButton()
                }
            }
        }
    }

    private fun showFromCard(account: BankAccount) {
        binding.tvFromAccountName.text = account.accountBriefName
        binding.tvFromAccountNumber.text = account.accountNumber
        // A blank currency is shown as MVR, e.g. "" with balance 150.0 shows "MVR 150.0".
        binding.tvFromBalance.text = "${account.currencyName.ifBlank { "MVR" }} ${account.availableBalance}"
        binding.ivFromPhoto.setImageBitmap(makeInitialsBitmap(account.accountBriefName, "#0066A1"))
        binding.tilFrom.visibility = View.GONE
        binding.cardFromInfo.visibility = View.VISIBLE
        // Only USD gets its own prefix; any other currency name falls back to "MVR ".
        binding.tilAmount.prefixText = if (account.currencyName == "USD") "USD " else "MVR "
    }

    /**
     * With no session the lookup cannot run, so the user is told and the screen closes before any
     * request is made.
     */
    private fun lookupMerchant(qrUrl: String) {
        val app = requireActivity().application as BasedBankApp
        val session = app.anyBmlSession()
        if (session == null) {
            Toast.makeText(requireContext(), R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            requireActivity().onBackPressedDispatcher.onBackPressed()
            return
        }
        binding.tvLookingUp.visibility = View.VISIBLE
        binding.cardMerchant.visibility = View.GONE
        // Exceptions from the client are turned into null, so a thrown error and a null result
        // both end in the same lookup-failed toast and back navigation.
        viewLifecycleOwner.lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                try {
                    BmlQrPayClient().lookupPayRequest(session, qrUrl)
                } catch (_: Exception) { null }
            }
            // The view may have been destroyed while the IO call was running; stopping here avoids
            // touching a released binding.
            if (_binding == null) return@launch
            binding.tvLookingUp.visibility = View.GONE
            if (info == null) {
                Toast.makeText(requireContext(), R.string.bml_qr_lookup_failed, Toast.LENGTH_LONG).show()
                requireActivity().onBackPressedDispatcher.onBackPressed()
                return@launch
            }
            merchantInfo = info
            // Save the merchant to recents only when the QR carries no fixed amount
            if (info.amount == 0.0) {
                // Recents are keyed by "bmlqr:" plus the URL, so scanning the same QR again saves
                // under the same key; a blank address is shown as "BML Merchant".
                arguments?.getString(ARG_QR_URL)?.let { url ->
                    RecentsCache.save(
                        requireContext(),
                        RecentPick(
                            accountNumber    = "bmlqr:$url",
                            displayName = info.merchantName,
                            subtitle   = info.merchantAddress.ifBlank { "BML Merchant" },
                            colorHex = "#0066A1",
                            imageHash = null,
                            isProfileImage = false,
                        )
                    )
                }
            }
            populateMerchant(info)
        }
    }

    /**
     * With no amount in the QR the field stays editable, and Pay stays off until the user types a
     * positive value.
     */
    private fun populateMerchant(info: BmlQrPayInfo) {
        binding.tvMerchantName.text = info.merchantName
        binding.tvMerchantAddress.text = info.merchantAddress
        binding.ivMerchantIcon.setImageBitmap(makeInitialsBitmap(info.merchantName, "#0066A1"))
        binding.cardMerchant.visibility = View.VISIBLE
        // A positive amount in the QR is fixed: it is written into the field as two decimals (e.g.
        // 12.5 becomes "12.50", with a dot whatever the locale, as the field is parsed) and the
        // field is locked so it cannot be edited.
        if (info.amount > 0) {
            binding.etAmount.setText("%.2f".format(Locale.US, info.amount))
            binding.tilAmount.isEnabled = false
        }
        updatePayButton()
    }

    /**
     * Pay is enabled only with merchant info, a chosen account and a positive parsed amount, e.g.
     * "abc" or "0" parse to 0.0 and disable it, while " 12.50 " trims to 12.5 and enables it.
     */
    private fun updatePayButton() {
        val info = merchantInfo ?: run { binding.btnPay.isEnabled = false; return }
        val account = selectedAccount ?: run { binding.btnPay.isEnabled = false; return }
        val amount = binding.etAmount.text?.toString()?.trim()?.toDoubleOrNull() ?: 0.0
        binding.btnPay.isEnabled = amount > 0
    }

    /**
     * Re-checks everything the button gate checked, since the state can change between enabling
     * and clicking; an unparsable or non-positive amount sets the field error instead of
     * proceeding.
     */
    private fun initiatePay() {
        val info = merchantInfo ?: return
        val account = selectedAccount ?: run {
            Toast.makeText(requireContext(), R.string.bml_qr_select_account, Toast.LENGTH_SHORT).show()
            return
        }
        val amountStr = binding.etAmount.text?.toString()?.trim() ?: ""
        val amount = amountStr.toDoubleOrNull()
        if (amount == null || amount <= 0) {
            binding.tilAmount.error = "Enter a valid amount"
            return
        }
        binding.tilAmount.error = null

        // The payment calls need the account's internal id, so an account without one is rejected
        // before the confirmation dialog.
        val debitInternalId = account.internalId
        if (debitInternalId.isNullOrBlank()) {
            Toast.makeText(requireContext(), R.string.transfer_missing_internal_id, Toast.LENGTH_SHORT).show()
            return
        }
        // The currency sent with the payment comes from the merchant lookup, not from the selected
        // account.
        val currency = info.currency
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.transfer)
            .setMessage("Pay $currency ${"%.2f".format(amount)} to ${info.merchantName}?\n\nFrom: ${account.accountBriefName} · ${account.accountNumber}")
            .setPositiveButton(R.string.transfer_confirm) { _, _ ->
                executePay(account, debitInternalId, info.requestId, amount, currency, info.merchantName)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Session and OTP are resolved on the main thread first, so a missing session or OTP seed
     * stops here with a toast before the button is disabled.
     */
    private fun executePay(account: BankAccount, debitInternalId: String, payRequestId: String, amount: Double, currency: String, merchantName: String?) {
        val app = requireActivity().application as BasedBankApp
        // The login id is the account's loginTag minus a leading "bml_", e.g. "bml_42" becomes
        // "42"; a tag without that prefix is used unchanged.
        val loginId = account.loginTag.removePrefix("bml_")
        val session = app.bmlSessionFor(account) ?: run {
            Toast.makeText(requireContext(), R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        val creds = CredentialStore(requireContext()).loadBmlCredentials(loginId)
        val otpCode = creds?.otpSeed?.let { Totp.generate(it) } ?: run {
            Toast.makeText(requireContext(), "OTP unavailable", Toast.LENGTH_SHORT).show()
            return
        }
        // Pay is disabled while the request runs to block a second submission; it is re-enabled
        // only on failure.
        binding.btnPay.isEnabled = false
        (activity as? HomeActivity)?.setRefreshing(true)
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val initiated = BmlQrPayClient().initiatePayment(session, debitInternalId, payRequestId, amount, currency)
                    // A false result from initiatePayment becomes null, which is reported below as
                    // "Failed to initiate payment".
                    if (!initiated) return@withContext null
                    // The OTP is generated again after initiation returns, so the confirm call
                    // gets a code for the current time; if the credentials cannot be reloaded, the
                    // code made earlier is used.
                    val freshCreds = CredentialStore(requireContext()).loadBmlCredentials(loginId)
                    val freshOtp = freshCreds?.otpSeed?.let { Totp.generate(it) } ?: otpCode
                    BmlQrPayClient().confirmPayment(session, debitInternalId, payRequestId, amount, currency, freshOtp)
                } catch (e: Exception) {
                    // Any exception in either call becomes an unsuccessful result carrying its
                    // message, so it is shown by the failure toast rather than crashing the
                    // coroutine.
                    BmlQrPayResult(success = false, errorMessage = e.message ?: "Payment failed")
                }
            }
            (activity as? HomeActivity)?.setRefreshing(false)
            // The refresh indicator is turned off above before this check, so it clears even when
            // the view is already gone.
            if (_binding == null) return@launch
            if (result == null) {
                binding.btnPay.isEnabled = true
                Toast.makeText(requireContext(), "Failed to initiate payment", Toast.LENGTH_LONG).show()
                return@launch
            }
            if (result.success) {
                // Values returned by the server win; null or blank ones fall back to what was
                // sent, e.g. a null amount for 12.5 is shown as "12.50".
                val successMerchant = result.merchant?.ifBlank { merchantName } ?: merchantName
                val successAmount = result.amount?.ifBlank { "%.2f".format(amount) } ?: "%.2f".format(amount)
                val successCurrency = result.currency?.ifBlank { currency } ?: currency
                showSuccessDialog(successMerchant, successAmount, successCurrency)
            } else {
                binding.btnPay.isEnabled = true
                Toast.makeText(requireContext(), result.errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds the dialog body in code: a check icon, the amount line and the merchant line, stacked
     * and centred, with padding scaled by dp.
     */
    private fun showSuccessDialog(merchant: String?, amount: String?, currency: String?) {
        val ctx = requireContext()
        val pad = (24 * dp).toInt()
        val smallPad = (8 * dp).toInt()

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, smallPad)
        }

        val icon = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_check_circle)
            setColorFilter(Color.parseColor("#4CAF50"))
            val size = (64 * dp).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = (16 * dp).toInt()
            }
        }
        container.addView(icon)

        val tvAmount = TextView(ctx).apply {
            text = "$currency $amount"
            textSize = 28f
            setTypeface(null, android.graphics.Typeface.BOLD)
            // Text colours come from the theme's Material attributes, with black and gray used
            // only if the attribute cannot be resolved.
            setTextColor(MaterialColors.getColor(requireView(), com.google.android.material.R.attr.colorOnSurface, Color.BLACK))
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = smallPad }
        }
        container.addView(tvAmount)

        val tvMerchant = TextView(ctx).apply {
            text = merchant
            textSize = 14f
            setTextColor(MaterialColors.getColor(requireView(), com.google.android.material.R.attr.colorOnSurfaceVariant, android.graphics.Color.GRAY))
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
        }
        container.addView(tvMerchant)

        // The dialog cannot be dismissed by back or outside taps, so OK is the only way out; it
        // asks the activity to refresh and then leaves this screen.
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.bml_qr_payment_success)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                (activity as? HomeActivity)?.triggerRefresh()
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * A null name is passed on as an empty string; the image is drawn at 40dp.
     */
    private fun makeInitialsBitmap(name: String?, colorHex: String): android.graphics.Bitmap =
        contactInitialsBitmap(name.orEmpty(), colorHex, (40 * dp).toInt())

    /**
     * Serves the from-account dropdown. Its filter always returns the full list, so typing in the
     * field never hides accounts.
     */
    inner class BmlAccountAdapter(
        val accounts: List<BankAccount>
    ) : BaseAdapter(), Filterable {
        override fun getCount() = accounts.size
        override fun getItem(position: Int) = accounts[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            getDropDownView(position, convertView, parent)
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val account = accounts[position]
            // Rows are reused through the binding stored in the view's tag, so a recycled view
            // skips inflation.
            val binding = if (convertView?.tag is ItemAccountDropdownBinding) {
                convertView.tag as ItemAccountDropdownBinding
            } else {
                ItemAccountDropdownBinding.inflate(LayoutInflater.from(context), parent, false).also {
                    it.root.tag = it
                }
            }
            // Accounts with a profile name get it as a prefix, e.g. "Personal · Savings"; others
            // show just the brief name.
            val profilePrefix = if (!account.profileName.isNullOrBlank()) "${account.profileName} · " else ""
            binding.tvDropdownAccountName.text = profilePrefix + account.accountBriefName
            binding.tvDropdownAccountNumber.text = account.accountNumber
            binding.tvDropdownBalance.text = "${account.currencyName} ${account.availableBalance}"
            binding.root.alpha = 1.0f
            return binding.root
        }
        override fun getFilter() = object : Filter() {
            override fun performFiltering(c: CharSequence?) = FilterResults().apply { values = accounts; count = accounts.size }
            override fun publishResults(c: CharSequence?, r: FilterResults?) { notifyDataSetChanged() }
            // This string is what the field shows after a pick, using the same profile prefix as
            // the rows; anything that is not a BankAccount becomes empty text.
            override fun convertResultToString(r: Any?): CharSequence { val a = r as? BankAccount ?: return ""; val prefix = if (!a.profileName.isNullOrBlank()) "${a.profileName} · " else ""; return prefix + a.accountBriefName }
        }
    }

    /**
     * The title is set on every resume, so it is back in place when returning to this screen.
     */
    override fun onResume() { super.onResume(); requireActivity().setTitle("BML QR Pay") }
    /**
     * Dropping the binding lets the destroyed views be released and makes the coroutines' _binding
     * checks see null.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
