package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.databinding.FragmentTransferBinding
import sh.sar.basedbank.ui.home.transfer.BmlTransferHandler
import sh.sar.basedbank.ui.home.transfer.MibTransferHandler

class TransferFragment : Fragment() {

    companion object {
        fun newInstance(accountNumber: String, name: String, bank: String, bankColor: String, imageBase64: String?): TransferFragment =
            TODO("issue 10")
        fun newInstanceFrom(account: BankAccount): TransferFragment = TODO("issue 10")
        fun newInstanceFromQr(qrAccountNumber: String, qrAccountName: String, qrAmount: String?, qrPurpose: String?, fromAccount: String?): TransferFragment =
            TODO("issue 10")
        fun newInstanceFromBmlQr(target: String, fromAccount: String?): TransferFragment = TODO("issue 10")
        fun newInstanceWithAutoScan(): TransferFragment = TODO("issue 10")

        @JvmStatic
        fun openConfirmTransferDialogContent(
            isSrcBml: Boolean, fragment: TransferFragment, src: BankAccount, destDisplay: String?, amount: Double?,
            amountStr: String?, remarks: String?, isSrcCard: Boolean, isDestMib: Boolean, currency: String?,
            allAccounts: List<*>, allContacts: List<*>, capturedToPhoto: Bitmap?, fromPhoto: Bitmap?,
            unused: Boolean, bankNameCapture: String?, dialog: AlertDialog, frame: FrameLayout,
        ): Any? = TODO("issue 10")
    }

    internal var _binding: FragmentTransferBinding? = null
    internal val binding get() = _binding!!
    internal var loadedToPhoto: Bitmap? = null
    internal var resolvedAccountNumber: String = ""
    internal var resolvedRecipientName: String = ""
    internal val mibHandler: MibTransferHandler by lazy { TODO("issue 10") }
    internal val dropdownProfileImageCache = mutableMapOf<String, Bitmap>()

    internal fun bmlHandler(): BmlTransferHandler = TODO("issue 10")
    internal fun selectSourceAccount(account: BankAccount): Unit = TODO("issue 10")
    fun startLookupLoading(): Unit = TODO("issue 10")
    fun stopLookupLoading(): Unit = TODO("issue 10")
    fun prefillToDirectly(accountNumber: String, name: String, subtitle: String, colorHex: String, imageHash: String?): Unit = TODO("issue 10")
    fun focusAmount(): Unit = TODO("issue 10")
    fun resetToFieldVisibility(): Unit = TODO("issue 10")
    fun buildTransferConfirmView(
        currency: String, amount: String, senderName: String, senderAccount: String, channelBank: String,
        receiverName: String, receiverAccount: String, receiverBank: String,
    ): View = TODO("issue 10")
    fun showConfirmWithBiometric(title: String, confirmView: View, biometricSubtitle: String, onConfirmed: (AlertDialog, FrameLayout) -> Unit): Unit =
        TODO("issue 10")
    fun showProcessingInDialog(dialog: AlertDialog, frame: FrameLayout): Unit = TODO("issue 10")
    internal fun clearForm(): Unit = TODO("issue 10")

    inner class AccountDropdownAdapter(val items: List<BankAccount>) : BaseAdapter(), Filterable {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = TODO("issue 10")
        override fun getFilter(): Filter = AccountDropdownFilter(this)
    }

    inner class ContactDropdownAdapter(val source: List<BankContact>) : BaseAdapter(), Filterable {
        var filtered: List<BankContact> = emptyList()
        fun isDisabled(): Boolean = TODO("issue 10")
        override fun getCount() = filtered.size
        override fun getItem(position: Int) = filtered[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = TODO("issue 10")
        override fun getFilter(): Filter = ContactDropdownFilter(this)
    }
}
