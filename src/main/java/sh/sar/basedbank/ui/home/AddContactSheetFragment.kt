/*
 * A bottom sheet for saving a new contact at MIB or BML. onViewCreated lists the logins that have
 * a live session as destinations. lookup validates the typed account with the chosen destination's
 * bank and stores the answer in validated; any edit to the account or destination clears it. save
 * reuses that answer or runs lookup first, then stores the contact through the matching bank
 * client. On success it reloads the home contacts and closes the sheet. Bank calls run on
 * Dispatchers.IO within the view lifecycle scope, and their results are applied only while the
 * binding still exists.
 */
package sh.sar.basedbank.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlContactsClient
import sh.sar.basedbank.api.bml.BmlValidateClient
import sh.sar.basedbank.api.mib.MibContactsClient
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.mib.MibTransferClient
import sh.sar.basedbank.databinding.SheetAddContactBinding
import sh.sar.basedbank.util.ContactsCache
import sh.sar.basedbank.util.CredentialStore

/** Adds a contact at the bank of the chosen login, after the bank has validated the account. */
class AddContactSheetFragment : BottomSheetDialogFragment() {

    /**
     * Non-null only while the view exists; coroutine code checks _binding after its calls return.
     */
    private var _binding: SheetAddContactBinding? = null
    private val binding get() = _binding!!

    /**
     * Needs an attached activity, so it is read only from view callbacks and coroutines.
     */
    private val app get() = requireActivity().application as BasedBankApp

    /** Where a contact can be saved: a BML login, or one profile of an MIB login (mibProfile set). */
    private data class Destination(val label: String, val loginId: String, val mibProfile: MibProfile?)

    /** The account as the bank resolved it; the save uses these values, not the typed text. */
    private data class Validated(val account: String, val name: String, val currency: String, val bic: String?, val trnType: String)

    private var destinations: List<Destination> = emptyList()
    /**
     * The last successful lookup for the current account text and destination; null when there is
     * none.
     */
    private var validated: Validated? = null

    /**
     * Matches the dropdown text against labels. If two destinations share a label, the first one
     * wins.
     */
    private val destination: Destination?
        get() = destinations.find { it.label == binding.actvDestination.text.toString() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetAddContactBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only logins with a live session can save, since both banks need one to validate.
        val home = requireActivity() as HomeActivity
        // One MIB destination per visible profile of each login that has a session.
        val mib = app.mibSessions.keys.flatMap { loginId ->
            home.filterVisibleProfiles(app.mibProfilesMap[loginId].orEmpty(), loginId)
                .map { Destination("${getString(R.string.mib_name)} · ${it.name}", loginId, it) }
        }
        // A BML login is offered only when anyBmlSessionFor returns a session for it.
        val bml = CredentialStore(requireContext()).getBmlLoginIds()
            .filter { app.anyBmlSessionFor(it) != null }
            .map { Destination("${getString(R.string.bml_name)} · $it", it, null) }
        // MIB entries come first, so the default pick is an MIB profile whenever one exists.
        destinations = mib + bml
        binding.actvDestination.setAdapter(
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, destinations.map { it.label }))
        binding.actvDestination.doAfterTextChanged {
            // Categories exist only at MIB, and another bank's answer says nothing for this one.
            binding.tilGroup.isVisible = destination?.mibProfile != null
            clearResult()
        }
        // Passing false keeps the dropdown from filtering. The change still runs the text listener
        // above, which sets the group visibility and clears any result.
        destinations.firstOrNull()?.let { binding.actvDestination.setText(it.label, false) }
        // Set again directly so the group field is also hidden when there are no destinations and
        // the listener never ran.
        binding.tilGroup.isVisible = destination?.mibProfile != null

        // Offers cached category names; save maps the chosen name back to its ID.
        binding.actvGroup.setAdapter(
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                ContactsCache.loadCategories(requireContext()).map { it.categoryName }))

        // No endpoint stores a contact's picture, so the picker is not offered.
        binding.layoutImage.isVisible = false

        // The answer belongs to the text it was given for.
        binding.etAccount.doAfterTextChanged { clearResult() }
        // Leaving a filled account field without an answer starts a lookup automatically.
        binding.etAccount.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && validated == null && !binding.etAccount.text.isNullOrBlank()) {
                viewLifecycleOwner.lifecycleScope.launch { lookup() }
            }
        }
        // Clears both the answer and the typed account.
        binding.btnClearResult.setOnClickListener {
            clearResult()
            binding.etAccount.text = null
        }
        binding.btnSave.setOnClickListener { save() }
    }

    private fun clearResult() {
        // Hides the result card, so a stale answer is never shown next to new input.
        validated = null
        binding.cardResult.isVisible = false
    }

    /** Asks the destination's bank about the typed account; shows its answer or the error. */
    private suspend fun lookup(): Validated? {
        // No matching destination means no lookup and no error shown.
        val dest = destination ?: return null
        val input = binding.etAccount.text?.toString()?.trim().orEmpty()
        if (input.isEmpty()) {
            binding.tilAccount.error = getString(R.string.add_contact_account_required)
            return null
        }
        binding.tilAccount.error = null
        val notFound = getString(R.string.transfer_account_not_found)
        var error: String? = null
        val found = withContext(Dispatchers.IO) {
            try {
                if (dest.mibProfile != null) {
                    // With no session at the moment the result is null, which is shown as not
                    // found.
                    val s = app.mibSessions[dest.loginId] ?: return@withContext null
                    val info = MibTransferClient().lookup(s, input)
                    // MIB answers carry no transfer type, so trnType stays empty.
                    Validated(info.accountNumber, info.accountName, info.currency, info.bankBic, "")
                } else {
                    val s = app.anyBmlSessionFor(dest.loginId) ?: return@withContext null
                    // A null answer from BML is shown as not found.
                    BmlValidateClient().validateAccount(s, input)?.let {
                        // IAT is a transfer within BML; other banks' BIC comes with alias answers.
                        Validated(it.account, it.name, it.currency, if (it.trnType == "IAT") BML_BIC else it.dhiraaguNumber, it.trnType)
                    }
                }
            } catch (e: Exception) {
                // The exception's message replaces the not-found text; a null message falls back
                // to it.
                error = e.message
                null
            }
        }
        // The sheet may have closed while the bank answered.
        val b = _binding ?: return null
        // Leaves validated as it was (null, since any edit cleared it) and shows the error on the
        // field.
        if (found == null) {
            b.tilAccount.error = error ?: notFound
            return null
        }
        validated = found
        // The two known BICs show bank names. Any other BIC is shown as-is, and no BIC shows as
        // empty.
        val bankName = when (found.bic) {
            BML_BIC -> getString(R.string.bml_name)
            MIB_BIC -> getString(R.string.mib_name)
            else -> found.bic.orEmpty()
        }
        // Picks the avatar colour: one colour for MIB answers and another for everything else.
        val color = if (found.bic == MIB_BIC) "#FE860E" else "#0066A1"
        // The initials avatar is 40dp, converted to pixels.
        b.ivResultAvatar.setImageBitmap(
            contactInitialsBitmap(found.name, color, (40 * resources.displayMetrics.density).toInt()))
        b.tvResultName.text = found.name
        // Blank parts are dropped, so a missing bank name leaves just the account.
        b.tvResultBank.text = listOf(bankName, found.account).filter { it.isNotBlank() }.joinToString(" · ")
        b.cardResult.isVisible = true
        // The alias and currency are prefilled only when empty, so the user's own input is kept.
        if (b.etAlias.text.isNullOrBlank()) b.etAlias.setText(found.name)
        if (b.etCurrency.text.isNullOrBlank()) b.etCurrency.setText(found.currency)
        return found
    }

    private fun save() {
        viewLifecycleOwner.lifecycleScope.launch {
            val dest = destination ?: return@launch
            // Uses the stored answer, or validates now; if lookup fails, its error stays on the
            // field and nothing is saved.
            val v = validated ?: lookup() ?: return@launch
            // A blank alias falls back to the name the bank returned.
            val alias = binding.etAlias.text?.toString()?.trim().orEmpty().ifBlank { v.name }
            // The currency is the typed value in upper case, else the bank's currency, else "MVR".
            // For example, a blank field and a blank bank currency give "MVR".
            val currency = binding.etCurrency.text?.toString()?.trim()?.uppercase().orEmpty()
                .ifBlank { v.currency.ifBlank { "MVR" } }
            val groupName = binding.actvGroup.text.toString()
            // If no cached category matches the name, the ID is an empty string.
            val categoryId = ContactsCache.loadCategories(requireContext()).find { it.categoryName == groupName }?.id.orEmpty()
            // Disabled while the save runs; it is re-enabled only if the sheet is still open
            // afterwards.
            binding.btnSave.isEnabled = false
            val saved = withContext(Dispatchers.IO) {
                try {
                    val profile = dest.mibProfile
                    if (profile != null) {
                        val s = app.mibSessions[dest.loginId] ?: return@withContext false
                        // MIB adds to the profile the session is on; the lock keeps other MIB work
                        // from switching it in between.
                        app.mibMutex.withLock {
                            app.mibFlowFor(dest.loginId).switchProfile(s, profile)
                            // Sends ISO 4217 numeric codes: 840 for USD, and 462 for any other
                            // currency.
                            MibContactsClient().addContact(s, v.account, alias, categoryId, if (currency == "USD") "840" else "462")
                        }
                    } else {
                        // Without a session the save counts as failed.
                        val s = app.anyBmlSessionFor(dest.loginId) ?: return@withContext false
                        BmlContactsClient().saveContact(s, contactType = v.trnType, account = v.account, alias = alias,
                            currency = currency, name = v.name)
                    }
                } catch (_: Exception) {
                    // Any exception counts as a failed save and shows the failure toast.
                    false
                }
            }
            // If the sheet closed during the save, no toast appears and the contacts are not
            // reloaded.
            val b = _binding ?: return@launch
            b.btnSave.isEnabled = true
            if (saved) {
                Toast.makeText(requireContext(), R.string.add_contact_saved, Toast.LENGTH_SHORT).show()
                (activity as? HomeActivity)?.loadAllContacts()
                dismiss()
            } else {
                Toast.makeText(requireContext(), R.string.add_contact_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    private companion object {
        /**
         * Bank BICs used to tell BML and MIB answers apart for the label and avatar colour.
         */
        const val BML_BIC = "MALBMVMV"
        const val MIB_BIC = "MADVMVMV"
    }
}
