package sh.sar.basedbank.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlActivationResult
import sh.sar.basedbank.api.bml.BmlLoginFlow
import sh.sar.basedbank.api.bml.BmlOtpChannel
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.fahipay.FahipayAccountClient
import sh.sar.basedbank.api.fahipay.FahipayLoginFlow
import sh.sar.basedbank.api.fahipay.FahipaySession
import sh.sar.basedbank.api.mfaisa.MfaisaAccountClient
import sh.sar.basedbank.api.mfaisa.MfaisaLoginFlow
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentCredentialsBinding
import sh.sar.basedbank.ui.home.BmlChannelCancelListener
import sh.sar.basedbank.ui.home.BmlChannelDismissListener
import sh.sar.basedbank.ui.home.BmlChannelItemClickListener
import sh.sar.basedbank.ui.home.BmlOtpCancelListener
import sh.sar.basedbank.ui.home.BmlOtpDismissListener
import sh.sar.basedbank.ui.home.BmlOtpSubmitListener
import sh.sar.basedbank.ui.home.HomeActivity
import sh.sar.basedbank.ui.home.OtpFragment
import sh.sar.basedbank.ui.home.QrScannerActivity
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.OtpauthParser
import sh.sar.basedbank.util.Totp

/**
 * Signs in to the bank chosen on the previous screen ("MIB", "BML", "FAHIPAY" or "OOREDOO", the
 * last being the M-Faisa wallet), stores the login the way the refresh reads it back, and opens
 * home. Nothing is stored unless the whole sign-in succeeds.
 */
class CredentialsFragment : Fragment() {

    private var _binding: FragmentCredentialsBinding? = null
    private val binding get() = _binding!!

    /** The MIB card navigates without a bundle, so a missing bankType means MIB. */
    private val bankType get() = arguments?.getString("bankType") ?: "MIB"

    /**
     * A FahiPay login that answered "two factor required" and waits for the typed code. verifyTotp
     * must run on this same flow: its cookie jar holds the half-finished login.
     */
    private var pendingFahipay: FahipayLoginFlow? = null

    private val qrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val scanned = result.data?.getStringExtra("qr_content") ?: return@registerForActivityResult
        OtpFragment.fillScannedSeed(requireContext(), scanned, binding.etOtpSeed)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCredentialsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        when (bankType) {
            "BML" -> binding.ivBankLogo.setImageResource(R.drawable.bml_logo_vector)
            "FAHIPAY" -> {
                binding.ivBankLogo.setImageResource(R.drawable.fahipay_logo)
                binding.tvSignInDesc.setText(R.string.login_desc_fahipay)
                binding.tilUsername.setHint(R.string.login_hint_id_card)
                // FahiPay keeps no seed; one given here only answers its 2FA at sign-in.
                binding.tilOtpSeed.setHint(R.string.login_hint_otp_seed_optional)
            }
            "OOREDOO" -> {
                binding.ivBankLogo.setImageResource(R.drawable.ooredoo_logo)
                binding.tvSignInDesc.setText(R.string.login_desc_ooredoo)
                binding.tilUsername.setHint(R.string.login_hint_mobile)
                binding.etUsername.inputType = InputType.TYPE_CLASS_PHONE
                binding.tilPassword.setHint(R.string.label_pin)
                binding.etPassword.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                // M-Faisa signs in with the mPIN alone.
                binding.rowOtpSeed.visibility = View.GONE
            }
            else -> binding.ivBankLogo.setImageResource(R.drawable.mib_logo)
        }

        binding.etOtpSeed.doAfterTextChanged { text ->
            val raw = text?.toString().orEmpty()
            binding.tilOtpSeed.error =
                if (raw.isNotBlank() && OtpauthParser.resolveSecret(raw) == null) getString(R.string.login_error_seed) else null
            showPreview()
        }
        // Other credentials than those the pending FahiPay login was started with start it over.
        binding.etUsername.doAfterTextChanged { dropPendingFahipay() }
        binding.etPassword.doAfterTextChanged { dropPendingFahipay() }

        binding.btnScanOtpSeed.setOnClickListener {
            qrLauncher.launch(Intent(requireContext(), QrScannerActivity::class.java))
        }
        binding.btnLogin.setOnClickListener { signIn() }

        // The preview's codes and countdown move on every second, as on the OTP screen.
        viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                showPreview()
                delay(1000L)
            }
        }
    }

    /** The preview shows only while the field holds a valid seed; an empty form keeps no gap for it. */
    private fun showPreview() {
        val seed = OtpauthParser.resolveSecret(binding.etOtpSeed.text?.toString().orEmpty())
        if (seed == null) binding.cardOtp.root.visibility = View.GONE
        else OtpFragment.refreshPreview(seed, binding.cardOtp)
    }

    private fun dropPendingFahipay() {
        if (pendingFahipay == null) return
        pendingFahipay = null
        binding.tilTotpCode.visibility = View.GONE
        binding.etTotpCode.text = null
    }

    private fun signIn() {
        val username = binding.etUsername.text?.toString()?.trim().orEmpty()
        val password = binding.etPassword.text?.toString().orEmpty()
        val seedText = binding.etOtpSeed.text?.toString().orEmpty()
        val seed = OtpauthParser.resolveSecret(seedText)
        val totpCode = binding.etTotpCode.text?.toString()?.trim().orEmpty()
        // MIB and BML need the seed on every sign-in and refresh; FahiPay needs a code only once
        // the server asked for one.
        val missing = username.isEmpty() || password.isEmpty() ||
            ((bankType == "MIB" || bankType == "BML") && seedText.isBlank()) ||
            (pendingFahipay != null && seed == null && totpCode.isEmpty())
        when {
            missing -> return showError(getString(R.string.login_error_empty))
            seedText.isNotBlank() && seed == null -> return showError(getString(R.string.login_error_seed))
        }

        setBusy(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val done = when (bankType) {
                    "BML" -> signInBml(username, password, seed!!)
                    "FAHIPAY" -> signInFahipay(username, password, seed, totpCode)
                    "OOREDOO" -> signInMfaisa(username, password)
                    else -> signInMib(username, password, seed!!)
                }
                if (done) goHome() else setBusy(false)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                setBusy(false)
                showError(e.message ?: getString(R.string.login_error_failed))
            }
        }
    }

    private suspend fun signInMib(username: String, password: String, seed: String): Boolean {
        val app = requireActivity().application as BasedBankApp
        val ctx = requireContext().applicationContext
        val tag = "mib_$username"
        withContext(Dispatchers.IO) {
            app.mibMutex.withLock {
                // The flow registers the device on its first login (saving the keys itself) and
                // reuses the saved keys afterwards.
                val flow = app.mibFlowFor(username)
                val passwordHash = MibLoginFlow.hashPassword(password)
                val accounts = flow.login(username, passwordHash, seed)
                app.mibSessions[username] = flow.lastSession!!
                app.mibProfilesMap[username] = flow.lastProfiles
                val store = CredentialStore(ctx)
                store.saveMibCredentials(username, CredentialStore.MibCredentials(username, passwordHash, seed))
                store.saveMibProfiles(username, flow.lastProfiles)
                // AccountCache keeps every MIB login's accounts under one key.
                app.mibAccounts = app.mibAccounts.filter { it.loginTag != tag } + accounts
                AccountCache.save(ctx, app.mibAccounts)
            }
        }
        return true
    }

    private suspend fun signInBml(username: String, password: String, seed: String): Boolean {
        val app = requireActivity().application as BasedBankApp
        val ctx = requireContext().applicationContext
        val tag = "bml_$username"
        val flow = app.bmlFlowFor(username)
        val profiles = withContext(Dispatchers.IO) { flow.login(username, password, seed) }

        // Each profile gets its own session, keyed by profile id (the auto profile's id is the
        // username). A business profile whose OTP the user declines stays inactive and hidden.
        val sessions = mutableMapOf<String, BmlSession>()
        val accounts = mutableListOf<BankAccount>()
        val inactive = mutableSetOf<String>()
        for (profile in profiles) {
            val activated = when (val result = withContext(Dispatchers.IO) { flow.activateProfile(profile, tag) }) {
                is BmlActivationResult.Success -> result.session to result.accounts
                is BmlActivationResult.NeedsBusinessOtp -> activateWithBusinessOtp(flow, profile, tag, result.channels)
            }
            if (activated == null) {
                inactive += profile.profileId
                continue
            }
            sessions[profile.profileId] = activated.first
            accounts += activated.second
        }

        withContext(Dispatchers.IO) {
            val store = CredentialStore(ctx)
            store.saveBmlCredentials(username, CredentialStore.BmlCredentials(username, password, seed))
            store.saveBmlProfiles(username, profiles)
            store.setHiddenBmlProfileIds(username, inactive)
            sessions.forEach { (profileId, session) ->
                store.saveBmlSession(profileId, session.accessToken, session.deviceId)
                app.bmlSessions[profileId] = session
            }
            app.bmlProfilesMap[username] = profiles
            app.bmlAccounts = app.bmlAccounts.filter { it.loginTag != tag } + accounts
            AccountCache.saveBml(ctx, username, accounts)
        }
        return true
    }

    /** Channel, then code, then OAuth; null when the user backs out of either dialog. */
    private suspend fun activateWithBusinessOtp(
        flow: BmlLoginFlow,
        profile: BmlProfile,
        tag: String,
        channels: List<BmlOtpChannel>,
    ): Pair<BmlSession, List<BankAccount>>? {
        val channel = askChannel(profile, channels) ?: return null
        withContext(Dispatchers.IO) { flow.requestBusinessOtp(channel) }
        val code = askBusinessOtp(profile) ?: return null
        return withContext(Dispatchers.IO) { flow.submitBusinessOtp(channel, code, profile, tag) }
    }

    private suspend fun askChannel(profile: BmlProfile, channels: List<BmlOtpChannel>): String? =
        suspendCancellableCoroutine { cont ->
            val ctx = requireContext()
            val rows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val dialog = MaterialAlertDialogBuilder(ctx)
                .setTitle(profile.name)
                .setMessage(R.string.label_send_the_otp_by)
                .setView(rows)
                .setNegativeButton(android.R.string.cancel, BmlChannelDismissListener(cont))
                .setOnCancelListener(BmlChannelCancelListener(cont))
                .create()
            val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
            val ripple = TypedValue().also { ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }
            channels.forEachIndexed { i, channel ->
                rows.addView(TextView(ctx).apply {
                    text = "${channel.description}\n${channel.masked}"
                    setPadding(pad, pad / 2, pad, pad / 2)
                    setBackgroundResource(ripple.resourceId)
                    setOnClickListener(BmlChannelItemClickListener(dialog, cont, channels, i))
                })
            }
            cont.invokeOnCancellation { dialog.dismiss() }
            dialog.show()
        }

    private suspend fun askBusinessOtp(profile: BmlProfile): String? =
        suspendCancellableCoroutine { cont ->
            val ctx = requireContext()
            val input = EditText(ctx).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setHint(R.string.login_business_otp_code)
            }
            val dialog = MaterialAlertDialogBuilder(ctx)
                .setTitle(profile.name)
                .setView(input)
                // Set again once shown, so a wrong length keeps the dialog open.
                .setPositiveButton(R.string.login_verify, null)
                .setNegativeButton(android.R.string.cancel, BmlOtpDismissListener(cont))
                .setOnCancelListener(BmlOtpCancelListener(cont))
                .create()
            cont.invokeOnCancellation { dialog.dismiss() }
            dialog.show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(BmlOtpSubmitListener(input, dialog, cont))
        }

    /** False while the typed 2FA code is awaited; the code field is then shown. */
    private suspend fun signInFahipay(idCard: String, password: String, seed: String?, typedCode: String): Boolean {
        val app = requireActivity().application as BasedBankApp
        val ctx = requireContext().applicationContext
        val store = CredentialStore(ctx)
        val pending = pendingFahipay
        val flow = pending ?: FahipayLoginFlow()
        val authId = withContext(Dispatchers.IO) {
            val uuid = store.getOrCreateFahipayDeviceUuid()
            if (pending != null) {
                flow.verifyTotp(seed?.let { Totp.generate(it) } ?: typedCode, uuid)
            } else {
                val step = flow.login(idCard, password, uuid)
                when {
                    !step.twoFactorRequired -> step.authId ?: throw Exception(ctx.getString(R.string.login_error_failed))
                    seed != null -> flow.verifyTotp(Totp.generate(seed), uuid)
                    else -> null
                }
            }
        }
        if (authId == null) {
            pendingFahipay = flow
            binding.tilTotpCode.visibility = View.VISIBLE
            binding.tilTotpCode.helperText = getString(R.string.login_enter_totp)
            binding.etTotpCode.requestFocus()
            return false
        }

        withContext(Dispatchers.IO) {
            val cookie = flow.getSessionCookieValue() ?: ""
            val session = FahipaySession(authId, cookie)
            val client = FahipayAccountClient()
            val profile = client.fetchProfile(session)
            val accounts = listOf(client.buildAccount(profile, client.fetchBalance(session), "fahipay_$idCard"))
            store.saveFahipayCredentials(idCard, CredentialStore.FahipayCredentials(idCard, password))
            store.saveFahipaySession(idCard, authId, cookie)
            store.saveFahipayUserProfile(idCard, profile)
            app.fahipaySessions[idCard] = session
            app.fahipayAccounts = app.fahipayAccounts.filter { it.loginTag != "fahipay_$idCard" } + accounts
            AccountCache.saveFahipay(ctx, idCard, accounts)
        }
        return true
    }

    /** The Ooredoo card is the M-Faisa wallet: its logins are "mfaisa_<msisdn>". */
    private suspend fun signInMfaisa(msisdn: String, pin: String): Boolean {
        val app = requireActivity().application as BasedBankApp
        val ctx = requireContext().applicationContext
        val tag = "mfaisa_$msisdn"
        withContext(Dispatchers.IO) {
            // Not registered, wallet not ready, KYC and wrong-PIN failures are thrown with the
            // message the user sees.
            val flow = MfaisaLoginFlow(ctx)
            flow.fetchSubscriber(msisdn)
            val result = flow.doMobileLogin(msisdn, pin)
            val accounts = MfaisaAccountClient.buildAccounts(result, tag)
            val store = CredentialStore(ctx)
            store.saveMfaisaCredentials(msisdn, CredentialStore.MfaisaCredentials(msisdn, pin))
            store.saveMfaisaUserProfile(msisdn, result.profile.let {
                CredentialStore.MfaisaUserProfile(it.name, it.email, it.mdnId, it.subscriberId, it.walletId, it.roleId, it.offerId)
            })
            app.mfaisaSessions[msisdn] = result.session
            app.mfaisaAccounts = app.mfaisaAccounts.filter { it.loginTag != tag } + accounts
            AccountCache.saveMfaisa(ctx, msisdn, accounts)
        }
        return true
    }

    /** A new task, so back does not return to sign-in; "Add account" from Settings ends the same way. */
    private fun goHome() {
        startActivity(
            Intent(requireContext(), HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        requireActivity().finish()
    }

    private fun setBusy(busy: Boolean) {
        binding.progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !busy
        if (busy) binding.tvError.visibility = View.GONE
    }

    private fun showError(message: String) {
        binding.tvError.text = message
        binding.tvError.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
