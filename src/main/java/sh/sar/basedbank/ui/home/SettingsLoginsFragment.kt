package sh.sar.basedbank.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlActivationResult
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.databinding.FragmentSettingsLoginsBinding
import sh.sar.basedbank.databinding.ItemProfileHeaderBinding
import sh.sar.basedbank.ui.login.LoginActivity
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.ProfileImageStore

/**
 * Settings → Logins: every stored login in the user's order, with its profiles. Logins move up and
 * down (the dashboard follows the order), profiles are switched on and off, pictures are set or
 * removed, and a login can be removed or another added.
 */
class SettingsLoginsFragment : Fragment() {

    /** The login (and for MIB the profile) whose picture is being set or removed. */
    class PendingImageTarget(val bank: String, val loginId: String, val mibProfile: MibProfile?, val profileId: String)

    private var _binding: FragmentSettingsLoginsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; render must not run outside that window.
     */
    private val binding get() = _binding!!

    private val viewModel: HomeViewModel by activityViewModels()
    /**
     * requireActivity throws once the fragment is detached, which is why the activation copies
     * this before its dialogs.
     */
    private val app get() = requireActivity().application as BasedBankApp

    /**
     * BML profiles with no live session: their accounts can only be fetched after an activation,
     * which for a business profile asks for an OTP, so switching one on runs that first.
     */
    private val needsActivation = mutableSetOf<String>()

    /** Whose picture the image being picked becomes; kept across the picker. */
    private var pendingImage: PendingImageTarget? = null

    /**
     * Registered while the fragment is being constructed, as the activity-result API requires.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val target = pendingImage ?: return@registerForActivityResult
        // pendingImage lives only in memory; if the fragment is recreated while the picker is
        // open, the picked image is ignored.
        pendingImage = null
        // A null uri means the picker was dismissed.
        if (uri != null) setProfileImage(target, uri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsLoginsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnAddAccount.setOnClickListener {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.settings_logins)
        // Drawn here, so a login added through LoginActivity shows on return.
        render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // ── Rows ──────────────────────────────────────────────────────────────────

    private fun render() {
        val ctx = requireContext()
        val store = CredentialStore(ctx)
        val order = store.getLoginOrder()
        // Every render rebuilds all rows and listeners from the store.
        binding.loginsContainer.removeAllViews()
        order.forEachIndexed { index, key ->
            val bank = key.substringBefore('_')
            // Keys are "<bank>_<loginId>" split at the first underscore, so "bml_ali_1" gives bank
            // "bml" and loginId "ali_1"; a bank name must contain no underscore.
            val loginId = key.substringAfter('_')
            val header = ItemProfileHeaderBinding.inflate(layoutInflater, binding.loginsContainer, true)
            header.tvProfileName.text = loginId
            header.tvProfileType.text = bank.uppercase()

            val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // The first login has no move up and the last has no move down, so move always gets
            // indices in range.
            actions.addView(textButton(R.string.settings_login_move_up, index > 0) { move(order, index, index - 1) })
            actions.addView(textButton(R.string.settings_login_move_down, index < order.size - 1) { move(order, index, index + 1) })
            // Only FahiPay has a login-level picture button; MIB and BML pictures are set per
            // profile.
            if (bank == "fahipay") {
                actions.addView(textButton(R.string.settings_login_picture, true) { v ->
                    showPictureMenu(v, PendingImageTarget("FAHIPAY", loginId, null, loginId))
                })
            }
            actions.addView(textButton(R.string.settings_login_remove, true) { confirmRemove(bank, loginId) })
            binding.loginsContainer.addView(actions)

            when (bank) {
                "mib" -> {
                    val hidden = store.getHiddenMibProfileIds(loginId)
                    store.loadMibProfiles(loginId).forEach { p ->
                        addProfileRow(p.name, p.profileId !in hidden, PendingImageTarget("MIB", loginId, p, p.profileId)) { _, on ->
                            setProfileShown(store, bank, loginId, p.profileId, on)
                        }
                    }
                }
                "bml" -> {
                    val hidden = store.getHiddenBmlProfileIds(loginId)
                    store.loadBmlProfiles(loginId).forEach { p ->
                        if (!p.autoActivated && app.bmlSessions[p.profileId] == null) needsActivation += p.profileId
                        else needsActivation -= p.profileId
                        addProfileRow(p.name, p.profileId !in hidden, PendingImageTarget("BML", loginId, null, p.profileId)) { toggle, on ->
                            // A profile awaiting activation stays off until the activation (with its
                            // OTP dialogs) succeeds; the activator then switches it on, back here.
                            if (on && p.profileId in needsActivation) {
                                // This fires the listener again with false; setProfileShown finds
                                // the id already hidden and returns.
                                toggle.isChecked = false
                                // Tied to the view's lifecycle: leaving the screen cancels the
                                // activation.
                                viewLifecycleOwner.lifecycleScope.launch {
                                    BmlBusinessProfileActivator(this@SettingsLoginsFragment, store, loginId, p, needsActivation, toggle).run()
                                }
                                return@addProfileRow
                            }
                            setProfileShown(store, bank, loginId, p.profileId, on)
                        }
                    }
                }
            }
        }
    }

    private fun textButton(text: Int, enabled: Boolean, onClick: (View) -> Unit) =
        MaterialButton(requireContext(), null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            setText(text)
            isEnabled = enabled
            setOnClickListener(onClick)
        }

    /** One profile: its name, a picture button and the show/hide switch. */
    private fun addProfileRow(name: String, shown: Boolean, image: PendingImageTarget, onToggle: (MaterialSwitch, Boolean) -> Unit) {
        val ctx = requireContext()
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, 0, 0)
        }
        row.addView(TextView(ctx).apply { text = name }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(textButton(R.string.settings_login_picture, true) { v -> showPictureMenu(v, image) })
        // Checked before the listener is attached, so the initial state does not count as a
        // toggle.
        val toggle = MaterialSwitch(ctx).apply { isChecked = shown }
        toggle.setOnCheckedChangeListener { _, on -> onToggle(toggle, on) }
        row.addView(toggle)
        binding.loginsContainer.addView(row)
    }

    /** Hidden accounts leave the screens at once; shown ones come with the refresh. */
    private fun setProfileShown(store: CredentialStore, bank: String, loginId: String, profileId: String, on: Boolean) {
        val ids = if (bank == "mib") store.getHiddenMibProfileIds(loginId) else store.getHiddenBmlProfileIds(loginId)
        // Set arithmetic: removing an absent id or adding a present one leaves the set equal,
        // which the check below relies on.
        val updated = if (on) ids - profileId else ids + profileId
        // The switch is also set back from code (a profile awaiting activation): nothing changes then.
        if (updated == ids) return
        if (bank == "mib") store.setHiddenMibProfileIds(loginId, updated) else store.setHiddenBmlProfileIds(loginId, updated)
        val home = activity as? HomeActivity ?: return
        home.viewModel.accounts.value =
            home.filterVisibleAccounts(app.mibAccounts + app.bmlAccounts + app.fahipayAccounts + app.mfaisaAccounts)
        home.triggerRefresh()
    }

    private fun move(order: List<String>, from: Int, to: Int) {
        val updated = order.toMutableList()
        // Moves the element by removing it and then inserting it: [a, b, c] with from 0 and to 1
        // gives [b, a, c].
        updated.add(to, updated.removeAt(from))
        CredentialStore(requireContext()).setLoginOrder(updated)
        viewModel.resortByLoginOrder()
        render()
    }

    // ── Removing a login ──────────────────────────────────────────────────────

    private fun confirmRemove(bank: String, loginId: String) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.settings_login_remove)
            .setMessage(getString(R.string.settings_login_remove_message, loginId))
            .setPositiveButton(R.string.settings_login_remove) { _, _ -> removeLogin(bank, loginId) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun removeLogin(bank: String, loginId: String) {
        val ctx = requireContext()
        val store = CredentialStore(ctx)
        // Pictures kept on the device for this login go with it.
        when (bank) {
            "bml" -> store.loadBmlProfiles(loginId).forEach { ProfileImageStore.delete(ctx, ProfileImageStore.bmlKey(it.profileId)) }
            "fahipay" -> ProfileImageStore.delete(ctx, ProfileImageStore.fahipayKey(loginId))
        }
        // Removed from the store before the order is read below, so removing the last login leaves
        // that order empty.
        store.removeLogin(bank, loginId)
        app.mibProfilesMap.remove(loginId)
        app.bmlProfilesMap.remove(loginId)
        // The caches hold every login's data together, so all are wiped and the rest refetched.
        clearAllCaches(ctx)
        if (store.getLoginOrder().isEmpty()) {
            // The cleared task means Back cannot return to a home screen with no logins.
            startActivity(Intent(ctx, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            requireActivity().finish()
            return
        }
        (activity as? HomeActivity)?.relogin()
        render()
    }

    fun clearAllCaches(ctx: Context): Unit = SettingsStorageFragment.clearAllCaches(ctx, viewModel)

    // ── Profile pictures ──────────────────────────────────────────────────────

    private fun showPictureMenu(anchor: View, target: PendingImageTarget) {
        PopupMenu(anchor.context, anchor).apply {
            // Any item other than 1 is treated as removal.
            menu.add(0, 1, 0, R.string.label_choose_picture)
            menu.add(0, 2, 1, R.string.settings_login_remove_picture)
            setOnMenuItemClickListener { item ->
                if (item.itemId == 1) {
                    pendingImage = target
                    imagePicker.launch("image/*")
                } else {
                    // Shown before the coroutine starts; RemoveProfileImage dismisses it.
                    val progress = progressDialog()
                    viewLifecycleOwner.lifecycleScope.launch {
                        RemoveProfileImage(progress, this@SettingsLoginsFragment, requireContext(), app, target).run()
                    }
                }
                true
            }
            show()
        }
    }

    private fun setProfileImage(target: PendingImageTarget, uri: Uri) {
        val ctx = requireContext()
        val bitmap = try {
            // A null stream, an undecodable image and an exception all end here without any
            // message.
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) { null } ?: return
        val profile = target.mibProfile
        if (profile != null) {
            // MIB keeps the picture on the bank's side; BML and FahiPay ones live on the device.
            val progress = progressDialog()
            viewLifecycleOwner.lifecycleScope.launch {
                uploadMibProfileImage(progress, ctx, app, target.loginId, profile, bitmap)
            }
        } else {
            val key = if (target.bank == "FAHIPAY") ProfileImageStore.fahipayKey(target.loginId)
                else ProfileImageStore.bmlKey(target.profileId)
            ProfileImageStore.save(ctx, key, bitmap)
        }
    }

    private fun progressDialog(): AlertDialog = MaterialAlertDialogBuilder(requireContext())
        .setMessage(R.string.settings_login_working)
        .setCancelable(false)
        .show()

    fun removeProfileImageInBackground(app: BasedBankApp, target: PendingImageTarget) {
        val profile = target.mibProfile
        if (profile != null) {
            // Without a live session and flow for this login, removing the MIB picture silently
            // does nothing.
            val session = app.mibSessions[target.loginId] ?: return
            val flow = app.mibLoginFlows[target.loginId] ?: return
            // Failures are swallowed, so the caller still dismisses its dialog and logs in again.
            try {
                // The picture belongs to the profile the session is switched to, as for the upload.
                flow.switchProfile(session, profile)
                flow.deleteProfileImage(session, profile)
            } catch (_: Exception) {
            }
        } else {
            val key = if (target.bank == "FAHIPAY") ProfileImageStore.fahipayKey(target.loginId)
                else ProfileImageStore.bmlKey(target.profileId)
            ProfileImageStore.delete(app, key)
        }
    }

    fun uploadMibProfileImageResult(app: BasedBankApp, loginId: String, profile: MibProfile, bitmap: Bitmap): String? =
        MibProfileImageUpload(app, loginId, profile, bitmap).run()

    // ── BML profile activation ────────────────────────────────────────────────

    /**
     * Activates a BML profile on the login's web session, asking for the OTP channel and code when
     * the bank wants a business OTP. On success the profile's session is kept, so the refresh can
     * fetch its accounts. These dialogs are deliberately small; the login screen has the same ones.
     */
    suspend fun activateBmlBusinessProfile(store: CredentialStore, loginId: String, profile: BmlProfile): Boolean {
        // Taken before the dialogs: the screen may be gone by the time they are answered.
        val app = this.app
        // Shared by activation and the OTP step, for example "bml_ali".
        val tag = "bml_$loginId"
        val flow = app.bmlFlowFor(loginId)
        return try {
            val result = withContext(Dispatchers.IO) {
                // Activation needs the flow's signed-in web session.
                if (flow.lastProfiles.isEmpty()) {
                    // With no stored credentials the block yields null, and the call returns false
                    // with no message.
                    val creds = store.loadBmlCredentials(loginId) ?: return@withContext null
                    flow.login(creds.username, creds.password, creds.otpSeed)
                }
                flow.activateProfile(profile, tag)
            } ?: return false
            val session = when (result) {
                is BmlActivationResult.Success -> result.session
                is BmlActivationResult.NeedsBusinessOtp ->
                    activateWithBusinessOtp(flow, profile, tag, result.channels)?.first ?: return false
            }
            // Kept in memory for the coming refresh and saved, so the profile no longer needs
            // activation.
            app.bmlSessions[profile.profileId] = session
            store.saveBmlSession(profile.profileId, session.accessToken, session.deviceId)
            true
        } catch (e: Exception) {
            // Cancellation is passed on so the coroutine ends normally, not reported as a failed
            // activation.
            if (e is CancellationException) throw e
            // The toast is shown only while the fragment still has a context.
            context?.let { Toast.makeText(it, getString(R.string.settings_login_activation_failed, e.message ?: ""), Toast.LENGTH_LONG).show() }
            false
        }
    }
}
