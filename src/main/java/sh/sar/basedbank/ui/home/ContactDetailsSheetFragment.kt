package sh.sar.basedbank.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.SheetContactDetailsBinding
import sh.sar.basedbank.util.ContactDisplay
import sh.sar.basedbank.util.ContactImageCache
import sh.sar.basedbank.util.ContactListParser
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.TransferNetwork

/**
 * Contact detail bottom sheet: photo + name, a quick-action row (Send Money / QR / Update / Remove)
 * gated by the contact's flags, the account number (with copy/share), optional real-name, currency
 * and bank rows, and an "Added from" row attributing the contact to the logged-in profile that
 * imported it. QR opens `PayMvQrFragment`.
 */
class ContactDetailsSheetFragment : BottomSheetDialogFragment() {

    private var _binding: SheetContactDetailsBinding? = null
    private val binding get() = _binding!!

    private val viewModel: HomeViewModel by activityViewModels()
    private val contactsFragment: ContactsFragment?
        get() = parentFragment as? ContactsFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SheetContactDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The lookup uses the same two keys newInstance stores; contact.id is matched against
        // benefNo, so the two must hold the same value.
        val contactId = requireArguments().getString(ARG_CONTACT_ID)
        val profileId = requireArguments().getString(ARG_PROFILE_ID)
        // Look the contact up in the raw list by (benefNo, profileId).
        viewModel.contacts.observe(viewLifecycleOwner) { all ->
            val contact = all.find { it.benefNo == contactId && it.profileId == profileId }
                ?.let { ContactListParser.from(it) }
            // The observer re-runs on every list change, so a delete made elsewhere closes the
            // sheet and an update rebinds it in place.
            if (contact == null) {
                // Contact is no longer in the list — close the sheet.
                dismissAllowingStateLoss()
            } else {
                bind(contact)
            }
        }
    }

    private fun bind(c: ContactDisplay) {
        // Photo (or coloured initials) and name.
        val photoPx = (resources.getDimensionPixelSize(android.R.dimen.app_icon_size)
            .coerceAtLeast(96) * 2)
        val customBitmap = c.imageHash?.let { ContactImageCache.load(requireContext(), it) }
        binding.ivPhoto.setImageBitmap(customBitmap ?: contactInitialsBitmap(c.name, c.bankColor, photoPx))
        binding.tvName.text = c.name

        // Transfer is gated by canTransfer; QR is gated by its own rule.
        binding.actionTransfer.isVisible = c.canTransfer
        val qrAvailable = canShowPayMvQr(c)
        binding.btnQr.isEnabled = qrAvailable
        // 0.38 alpha greys out the label to match the disabled button.
        binding.tvQrLabel.alpha = if (qrAvailable) 1f else 0.38f

        // Edit/Delete.
        binding.actionEdit.isVisible = c.canEdit
        binding.actionDelete.isVisible = c.canDelete

        binding.btnTransfer.setOnClickListener {
            val host = contactsFragment
            // The host is captured before dismiss() because parentFragment may no longer resolve
            // once the sheet is gone; a null host silently skips the transfer.
            dismiss()
            host?.openTransfer(c)
        }
        binding.btnQr.setOnClickListener {
            val activity = requireActivity() as HomeActivity
            // Without a derivable bank code the click does nothing and the sheet stays open.
            val bank = contactBank(c) ?: return@setOnClickListener
            val name = c.realName.takeIf { it.isNotBlank() } ?: c.name
            dismiss()
            activity.showWithBackStack(
                PayMvQrFragment.forContact(
                    accountNumber = c.accountNumber,
                    accountName = name,
                    bank = bank
                )
            )
        }
        binding.btnEdit.setOnClickListener {
            // No in-app edit yet; show a work-in-progress toast.
            Toast.makeText(requireContext(), R.string.work_in_progress, Toast.LENGTH_SHORT).show()
        }
        binding.btnDelete.setOnClickListener {
            // Same ordering as transfer: capture the host first, then dismiss, then ask it to
            // confirm the delete.
            val host = contactsFragment
            dismiss()
            host?.confirmDelete(c)
        }

        // Account row + copy/share chips.
        binding.tvAccount.text = c.accountNumber
        val copyAccount = View.OnClickListener { copyAccount(c.accountNumber) }
        binding.rowAccount.setOnClickListener(copyAccount)
        binding.btnCopyAccount.setOnClickListener(copyAccount)
        binding.btnShareAccount.setOnClickListener {
            val name = c.realName.takeIf { it.isNotBlank() } ?: c.name
            shareAccount(name, c.accountNumber)
        }

        // Real-name row, shown when it differs from the display name.
        val realName = c.realName.takeIf { it.isNotBlank() }
        // Blank real names are treated as absent, and a real name equal to the display name is
        // hidden as a duplicate.
        val showRealName = realName != null && realName != c.name
        binding.tvRealName.text = c.realName
        binding.rowRealName.isVisible = showRealName

        // Currency and bank rows, shown only when known.
        binding.tvCurrency.text = c.currency.orEmpty()
        binding.rowCurrency.isVisible = c.currency != null
        binding.tvBank.text = c.bankName.orEmpty()
        binding.rowBank.isVisible = c.bankName != null
        bankLogoRes(c)?.let {
            binding.ivBankIcon.setImageResource(it)
            // Clearing the tint keeps the logo's own colours instead of a theme tint.
            binding.ivBankIcon.imageTintList = null // keep the logo's native colours
        }

        // Source section: contact was imported under that account. Hidden unless the originating
        // account (and its name) can be looked up offline from this contact's network + profileId.
        binding.sourceSection.isVisible = false
        viewLifecycleOwner.lifecycleScope.launch {
            // The application context is taken on the main thread, because requireContext() could
            // throw once the fragment detaches during the IO work.
            val appCtx = requireContext().applicationContext
            val source = withContext(Dispatchers.IO) { sourceProfile(appCtx, c) } ?: return@launch
            // The coroutine can resume after onDestroyView nulled the binding, so it reads
            // _binding directly instead of the throwing getter.
            val b = _binding ?: return@launch // sheet closed before the lookup returned
            b.ivSourceIcon.setImageResource(source.logoRes)
            b.tvSource.text = source.name
            b.tvSourceBank.setText(source.bankNameRes)
            b.sourceSection.isVisible = true
        }
    }

    /**
     * Bank code of [c]: MIB-network contacts are "MIB"; "BML" is inferred from BML's
     * account-number shapes — 7 followed by 12 digits, or 9 followed by 16 digits.
     */
    private fun contactBank(c: ContactDisplay): String? = when {
        // Network takes priority over the account-number shape, so an MIB contact is never
        // reported as BML.
        c.network == TransferNetwork.MIB -> "MIB"
        "^7\\d{12}$".toRegex().matches(c.accountNumber) -> "BML"
        "^9\\d{16}$".toRegex().matches(c.accountNumber) -> "BML"
        else -> null
    }

    private fun bankLogoRes(c: ContactDisplay): Int? = when (contactBank(c)) {
        "BML" -> R.drawable.bml_logo_vector
        "MIB" -> R.drawable.mib_logo
        else -> null
    }

    /**
     * QR is offered only for BML accounts whose currency does not mention USD; an unknown currency
     * still counts as eligible.
     */
    private fun canShowPayMvQr(c: ContactDisplay): Boolean =
        contactBank(c) == "BML" && c.currency?.contains("USD", ignoreCase = true) != true

    private data class SourceProfile(@DrawableRes val logoRes: Int, @StringRes val bankNameRes: Int, val name: String)

    /**
     * Resolves the originating account for [contact] from the contact network and its profileId.
     * Returns null (and the section stays hidden) when the source cannot be derived.
     */
    private fun sourceProfile(context: Context, contact: ContactDisplay): SourceProfile? {
        val creds = CredentialStore(context)
        return when (contact.network) {
            TransferNetwork.BML -> {
                // A BML contact's profileId may be the login id itself or one of that login's
                // sub-profiles, so both are checked; the first login that matches wins.
                val loginId = creds.getBmlLoginIds().firstOrNull { id ->
                    id == contact.profileId || creds.loadBmlProfiles(id).any { it.profileId == contact.profileId }
                } ?: return null
                val matchedProfile = creds.loadBmlProfiles(loginId).firstOrNull { it.profileId == contact.profileId }
                val userProfile = creds.loadBmlUserProfile(loginId)
                // Business profiles show the business name; otherwise prefer the holder's full name.
                val displayName = when {
                    // Business profiles show the business name; otherwise the holder's full name
                    // is preferred, falling back to the sub-profile name, and with neither the
                    // section stays hidden.
                    matchedProfile?.profileType == "business" -> matchedProfile.name
                    else -> userProfile?.fullName?.takeIf { it.isNotBlank() } ?: matchedProfile?.name
                } ?: return null
                SourceProfile(R.drawable.bml_logo_vector, R.string.bml_name, displayName)
            }
            // FAHIPAY has no sub-profile id to match on, so the first logged-in account with a
            // non-blank name is used, even when several accounts exist.
            TransferNetwork.FAHIPAY -> {
                // No sub-profile id to match on: use the first logged-in account with a name.
                val name = creds.getFahipayLoginIds().firstNotNullOfOrNull { id ->
                    creds.loadFahipayUserProfile(id)?.fullName?.takeIf { it.isNotBlank() }
                } ?: return null
                SourceProfile(R.drawable.fahipay_logo, R.string.fahipay_name, name)
            }
            else -> {
                // Every network other than BML and FAHIPAY is looked up among the MIB logins by
                // profileId.
                val name = creds.getMibLoginIds().firstNotNullOfOrNull { id ->
                    creds.loadMibProfiles(id).find { it.profileId == contact.profileId }?.name
                } ?: return null
                SourceProfile(R.drawable.mib_logo, R.string.mib_name, name)
            }
        }
    }

    private fun shareAccount(name: String, account: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$name\n$account")
        }
        startActivity(Intent.createChooser(intent, getString(R.string.contact_share_account)))
    }

    private fun copyAccount(account: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("account", account))
        Toast.makeText(requireContext(), R.string.contact_account_copied, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views; any later access through binding would throw,
        // which is why async code checks _binding.
        _binding = null
    }

    companion object {
        private const val ARG_CONTACT_ID = "contact_id"
        private const val ARG_PROFILE_ID = "profile_id"

        fun newInstance(contact: ContactDisplay): ContactDetailsSheetFragment =
            ContactDetailsSheetFragment().apply {
                arguments = bundleOf(
                    ARG_CONTACT_ID to contact.id,
                    ARG_PROFILE_ID to contact.profileId
                )
            }
    }
}
