/*
 * Works out which carrier payment services a phone number supports and picks one for the transfer
 * form. lookupRecipient accepts only phone input, then lookupCarrier queries the carriers off the
 * main thread and turns their answers into FahipayService values. A single match is selected at
 * once; several matches show chips, and the user's pick selects that service. The choice stays in
 * service until clearState resets it and hides the selector. Selecting a service prefills the
 * fragment's destination and moves focus to the amount.
 */
package sh.sar.basedbank.ui.home.transfer

import android.content.Context
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.R
import sh.sar.basedbank.api.dhiraagu.DhiraaguClient
import sh.sar.basedbank.api.fahipay.OoredooClient
import sh.sar.basedbank.databinding.FragmentTransferBinding
import sh.sar.basedbank.ui.home.HomeViewModel
import sh.sar.basedbank.ui.home.TransferFragment
import sh.sar.basedbank.util.AccountInputParser

/**
 * Phone-to-utility transfers via direct carrier APIs (Dhiraagu, Ooredoo).
 *
 * A single matching service is selected right away; when a number matches
 * several services the user picks one from the destination chips.
 */
class FahipayTransferHandler(
    private val fragment: TransferFragment,
    private val binding: FragmentTransferBinding,
    private val viewModel: HomeViewModel
) {
    /** Selected utility/wallet service; cleared by [clearState]. */
    var service: FahipayService? = null
        private set

    /**
     * Empty string while no service is selected.
     */
    val destinationLabel: String get() = service?.destinationLabel ?: ""

    private val ctx: Context get() = fragment.requireContext()

    /**
     * Input that AccountInputParser does not classify as PHONE only sets an error on tilTo, and no
     * carrier is queried.
     */
    fun lookupRecipient(rawInput: String) {
        if (AccountInputParser.detect(rawInput) != AccountInputParser.InputType.PHONE) {
            binding.tilTo.error = ctx.getString(R.string.transfer_fahipay_phone_only)
            return
        }
        lookupCarrier(rawInput)
    }

    fun clearState() {
        service = null
        binding.layoutServiceSelector.visibility = View.INVISIBLE
    }

    private fun lookupCarrier(number: String) {
        fragment.startLookupLoading()
        // The coroutine is tied to the view lifecycle, so it is cancelled if the view goes away.
        // The code after withContext runs back on the main dispatcher, where touching views is
        // allowed.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { queryCarriers(number) }
            fragment.stopLookupLoading()
            // A blank owner name becomes null, so selectService falls back to a contact nickname
            // or the number.
            val dhiraaguName = result.dhiraagu.ownerName.takeIf { it.isNotBlank() }
            val services = servicesFor(result)
            when {
                // Nothing is selected or shown, and service keeps whatever value it already had.
                services.isEmpty() -> {
                    // No carrier service for this number
                }
                services.size == 1 -> selectService(services[0], number, dhiraaguName)
                else -> showServiceChips(services, number, dhiraaguName)
            }
        }
    }

    private data class CarrierResult(
        val dhiraagu: DhiraaguClient.Result,
        val ooredoo: OoredooClient.CustType
    )

    /**
     * Runs blocking calls and must stay on the IO dispatcher. A number starting with "7" asks
     * Dhiraagu first; the other carrier is queried only when the first answers UNSUPPORTED. For
     * example, "7xxxxxx" returning RELOAD never calls Ooredoo.
     */
    private fun queryCarriers(number: String): CarrierResult {
        val isDhPrefix = number.startsWith("7")
        return if (isDhPrefix) {
            val d = dhiraagu(number)
            val o = if (d.type == DhiraaguClient.CustType.UNSUPPORTED) ooredoo(number)
                    else OoredooClient.CustType.UNSUPPORTED
            CarrierResult(d, o)
        } else {
            val o = ooredoo(number)
            val d = if (o == OoredooClient.CustType.UNSUPPORTED) dhiraagu(number)
                    else DhiraaguClient.Result(DhiraaguClient.CustType.UNSUPPORTED)
            CarrierResult(d, o)
        }
    }

    /**
     * Any exception, such as a network failure, counts as UNSUPPORTED. This lets queryCarriers try
     * the other carrier instead of failing the coroutine.
     */
    private fun dhiraagu(number: String) = try {
        DhiraaguClient().validateNumber(number)
    } catch (e: Exception) {
        DhiraaguClient.Result(DhiraaguClient.CustType.UNSUPPORTED)
    }

    private fun ooredoo(number: String) = try {
        OoredooClient().validateNumber(number)
    } catch (e: Exception) {
        OoredooClient.CustType.UNSUPPORTED
    }

    /**
     * A Dhiraagu answer adds at most one service. Ooredoo HYBRID adds both RAASTAS and
     * OOREDOO_BILL, which is one way a lookup reaches the chip path.
     */
    private fun servicesFor(result: CarrierResult): List<FahipayService> = buildList {
        if (result.dhiraagu.type == DhiraaguClient.CustType.RELOAD)   add(FahipayService.DHIRAAGU_RELOAD)
        if (result.dhiraagu.type == DhiraaguClient.CustType.BILL_PAY) add(FahipayService.DHIRAAGU_BILL)
        if (result.ooredoo == OoredooClient.CustType.PRE || result.ooredoo == OoredooClient.CustType.HYBRID)
            add(FahipayService.RAASTAS)
        if (result.ooredoo == OoredooClient.CustType.POST || result.ooredoo == OoredooClient.CustType.HYBRID)
            add(FahipayService.OOREDOO_BILL)
    }

    private fun showServiceChips(services: List<FahipayService>, number: String, dhiraaguName: String?) {
        binding.chipDhiraaguReload.visibility = visibilityFor(services.contains(FahipayService.DHIRAAGU_RELOAD))
        binding.chipDhiraaguBill.visibility   = visibilityFor(services.contains(FahipayService.DHIRAAGU_BILL))
        binding.chipRaastas.visibility        = visibilityFor(services.contains(FahipayService.RAASTAS))
        binding.chipOoredooBill.visibility    = visibilityFor(services.contains(FahipayService.OOREDOO_BILL))
        binding.layoutServiceSelector.visibility = View.VISIBLE
        // Clearing fires the existing listeners with checked=false, which they ignore, so no
        // service gets selected here.
        binding.chipGroupService.clearCheck()

        // Listeners are rebound on every lookup so they capture the current number and name. The
        // Ooredoo chips get a null name because only the Dhiraagu result carries an owner name.
        bindChip(binding.chipDhiraaguReload, FahipayService.DHIRAAGU_RELOAD, number, dhiraaguName)
        bindChip(binding.chipDhiraaguBill,   FahipayService.DHIRAAGU_BILL,   number, dhiraaguName)
        bindChip(binding.chipRaastas,        FahipayService.RAASTAS,         number, null)
        bindChip(binding.chipOoredooBill,    FahipayService.OOREDOO_BILL,    number, null)
    }

    private fun bindChip(chip: Chip, picked: FahipayService, number: String, ownerName: String?) {
        chip.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                selectService(picked, number, ownerName)
                binding.layoutServiceSelector.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The destination label joins the service label and the number, for example "<label> ·
     * 7xxxxxx".
     */
    private fun selectService(picked: FahipayService, number: String, ownerName: String?) {
        service = picked
        // Prefer resolved name from API, fall back to saved contact nickname, then the number
        val name = ownerName
            ?: viewModel.contacts.value?.firstOrNull { it.benefAccount == number }?.benefNickName
            ?: number
        fragment.prefillToDirectly(number, name, "${picked.label} · $number", "#FF6B00", null)
        fragment.focusAmount()
    }

    /**
     * GONE rather than INVISIBLE, so hidden chips take up no space in the chip group.
     */
    private fun visibilityFor(shown: Boolean) = if (shown) View.VISIBLE else View.GONE
}
