/*
 * Builds a PayMV receive QR for either a contact's account passed in the arguments or one of the
 * user's own accounts picked from a dropdown, and lets the user save or share the image. Every
 * input change (account pick, phone switch, amount, reference) calls render, which builds the
 * payload string, encodes it into a square bitmap and keeps it in qrBitmap for the Save and Share
 * buttons. target says whose account the code pays into; selected and phone exist only in
 * own-account mode. The mobile number is fetched from the bank on demand and is dropped if another
 * account is picked before it arrives.
 */
package sh.sar.basedbank.ui.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.imageview.ShapeableImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlAccountClient
import sh.sar.basedbank.api.mib.MibProfileClient
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentPayMvQrBinding
import sh.sar.basedbank.databinding.ItemAccountDropdownBinding
import sh.sar.basedbank.util.ProfileImageStore

/**
 * Receive by PayMV QR: the QR of one of the user's own accounts (picked from the dropdown), or of a
 * contact's account (forContact), with an optional amount and reference. The payload is the TLV
 * form PaymvQrParser reads back.
 */
class PayMvQrFragment : Fragment() {
    companion object {
        private const val ARG_ACCOUNT = "account_number"
        private const val ARG_NAME = "account_name"
        private const val ARG_BANK = "bank"
        /**
         * Side length in pixels of the generated bitmap.
         */
        private const val QR_SIZE = 720

        /**
         * The presence of ARG_ACCOUNT in the arguments is what puts onViewCreated into contact
         * mode.
         */
        fun forContact(accountNumber: String, accountName: String, bank: String): PayMvQrFragment =
            PayMvQrFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ACCOUNT, accountNumber)
                    putString(ARG_NAME, accountName)
                    putString(ARG_BANK, bank)
                }
            }

        /**
         * Tag, then the value's length as at least two digits, then the value; for example
         * tlv("59", "ALI") gives "5903ALI".
         */
        private fun tlv(tag: String, value: String) = tag + value.length.toString().padStart(2, '0') + value

        /**
         * The EMV form PaymvQrParser reads back: 00 format "01", 26/03 account, 54 amount, 59 name,
         * 62/02 mobile and 62/08 reference, blank parts left out. Tag 63 closes it with the
         * CRC-16/CCITT-FALSE of everything before it, "6304" included, which EMV QR readers check.
         */
        private fun payload(target: QrTarget, amount: String, reference: String, phone: String?): String {
            // The contents of template 62: phone under 02, reference under 08; for example phone
            // "7771234" gives "02077771234". A blank reference is left out.
            val additional = (phone?.let { tlv("02", it) } ?: "") +
                (reference.takeIf { it.isNotBlank() }?.let { tlv("08", it) } ?: "")
            // For account "7730000123456" and name "ALI" with nothing else, the body is "000201" +
            // "2617" + "03137730000123456" + "5903ALI" + "6304", since the inner tlv is 17
            // characters.
            val body = tlv("00", "01") + tlv("26", tlv("03", target.accountNumber)) +
                (amount.takeIf { it.isNotBlank() }?.let { tlv("54", it) } ?: "") +
                tlv("59", target.name) +
                (additional.takeIf { it.isNotEmpty() }?.let { tlv("62", it) } ?: "") + "6304"
            // CRC-16 with start value 0xFFFF and polynomial 0x1021, most significant bit first, no
            // final XOR. Each byte is XORed into the high byte, then shifted out bit by bit. The
            // shifts are not masked, so crc grows past 16 bits, but bit 15 never depends on the
            // higher bits, and only the low 16 bits are kept at the end.
            var crc = 0xFFFF
            for (b in body.toByteArray()) {
                crc = crc xor ((b.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            }
            // Four uppercase hex digits, zero-padded; for example 0x0A3F becomes "0A3F".
            return body + "%04X".format(crc and 0xFFFF)
        }
    }

    data class QrTarget(val accountNumber: String, val name: String, val bank: String)

    private var _binding: FragmentPayMvQrBinding? = null
    private val binding get() = _binding!!

    internal val viewModel: HomeViewModel by activityViewModels()
    /**
     * Profile pictures keyed by MIB hash or BML store key. bindImage reads it before starting a
     * loader, and being internal it can be reached from outside the class.
     */
    internal val dropdownProfileImageCache = mutableMapOf<String, Bitmap>()

    /**
     * Null until an account is chosen in own-account mode; render then shows the placeholder.
     */
    private var target: QrTarget? = null
    private var selected: BankAccount? = null
    /** The selected account's mobile number, fetched the first time "Include phone" is switched on. */
    private var phone: String? = null
    private var qrBitmap: Bitmap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPayMvQrBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = arguments
        if (args?.getString(ARG_ACCOUNT) != null) {
            // A contact's QR: the account is fixed, and the user's own phone number is no part of it.
            target = QrTarget(args.getString(ARG_ACCOUNT)!!, args.getString(ARG_NAME).orEmpty(), args.getString(ARG_BANK).orEmpty())
            // The dropdown and the phone switch are hidden, so only amount and reference can
            // change the code.
            binding.tilAccount.isVisible = false
            binding.layoutIncludePhone.isVisible = false
        } else {
            // The adapter is replaced on every emission, so the dropdown follows the shared
            // account list.
            viewModel.accounts.observe(viewLifecycleOwner) { all ->
                // PayMV pays into MVR bank accounts: BML current/savings and MIB accounts, no cards,
                // loans or wallets.
                val own = all.orEmpty().filter {
                    (it.bank == "MIB" || (it.bank == "BML" && it.profileType == "BML")) &&
                        !it.currencyName.contains("USD", ignoreCase = true)
                }
                binding.actvAccount.setAdapter(QrAccountAdapter(own))
            }
            binding.actvAccount.setOnItemClickListener { parent, _, position, _ ->
                val account = parent.getItemAtPosition(position) as BankAccount
                selected = account
                // The phone belongs to the previous account, so it is cleared before any render.
                phone = null
                // The name in the QR falls back to the account's brief name when the profile name
                // is blank.
                target = QrTarget(account.accountNumber, account.profileName.ifBlank { account.accountBriefName }, account.bank)
                if (binding.switchIncludePhone.isChecked) loadPhoneAndRender(account) else render()
            }
            binding.switchIncludePhone.setOnCheckedChangeListener { _, on ->
                val account = selected
                // A fetch happens only when the switch turns on, no number is known yet and an
                // account is chosen. Turning it off just redraws, and the number stays for the
                // next time it is turned on.
                if (on && phone == null && account != null) loadPhoneAndRender(account) else render()
            }
        }
        // Every keystroke in amount or reference redraws the code.
        binding.etAmount.doAfterTextChanged { render() }
        binding.etReference.doAfterTextChanged { render() }

        binding.btnSave.setOnClickListener {
            // Save and Share do nothing until a QR has been drawn.
            val t = target ?: return@setOnClickListener
            val bmp = qrBitmap ?: return@setOnClickListener
            viewLifecycleOwner.lifecycleScope.launch {
                val saved = withContext(Dispatchers.IO) { saveQrToPictures(t, this@PayMvQrFragment, bmp) }
                Toast.makeText(requireContext(), if (saved) R.string.paymv_qr_saved else R.string.paymv_qr_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
        binding.btnShare.setOnClickListener {
            val t = target ?: return@setOnClickListener
            val bmp = qrBitmap ?: return@setOnClickListener
            viewLifecycleOwner.lifecycleScope.launch {
                val uri = withContext(Dispatchers.IO) { shareQrUri(this@PayMvQrFragment, t, bmp) }
                // A null uri means the image could not be prepared for sharing; the user sees a
                // toast.
                if (uri == null) {
                    Toast.makeText(requireContext(), R.string.paymv_qr_share_failed, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The read-permission flag lets the receiving app open the content uri.
                val send = Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(send, getString(R.string.label_share)))
            }
        }
        // In contact mode the code is drawn at once; in own-account mode target is still null, so
        // the placeholder shows.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume, so the title comes back after returning from another screen.
        requireActivity().title = getString(R.string.pay_mv_qr)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Any exception during the fetch gives null, so the code is then drawn without a phone.
     */
    private fun loadPhoneAndRender(account: BankAccount) {
        val app = requireActivity().application as BasedBankApp
        viewLifecycleOwner.lifecycleScope.launch {
            val mobile = withContext(Dispatchers.IO) {
                try {
                    when (account.bank) {
                        "BML" -> app.bmlSessionFor(account)?.let { BmlAccountClient().fetchUserInfo(it)?.mobile }
                        "MIB" -> app.mibSessionFor(account)?.let { MibProfileClient().fetchPersonalProfile(it)?.mobile }
                        else -> null
                    }
                } catch (_: Exception) {
                    null
                }
            }
            // Another account may have been picked while the number loaded.
            if (selected != account || _binding == null) return@launch
            // A blank number counts as none.
            phone = mobile?.takeIf { it.isNotBlank() }
            render()
        }
    }

    /** Draws the QR for the current target and fields; with no target the placeholder shows. */
    private fun render() {
        val t = target
        // Always built from the fields' current text; the phone goes in only while the switch is
        // checked.
        val bmp = t?.let {
            encode(payload(
                it,
                binding.etAmount.text?.toString()?.trim().orEmpty(),
                binding.etReference.text?.toString()?.trim().orEmpty(),
                phone.takeIf { binding.switchIncludePhone.isChecked },
            ))
        }
        qrBitmap = bmp
        binding.ivQrCard.setImageBitmap(bmp)
        binding.tvQrPlaceholder.isVisible = bmp == null
        // The placeholder and the action buttons are shown in turn, so Save and Share appear only
        // once a bitmap exists.
        binding.layoutActions.isVisible = bmp != null
    }

    /**
     * Returns null if encoding fails, for example if the content does not fit in a QR code.
     */
    private fun encode(content: String): Bitmap? = try {
        // Unlike the OTP export, a margin is kept: this code is scanned off the screen by another
        // phone, and readers need the quiet zone around it.
        val hints = mapOf(
            EncodeHintType.MARGIN to 2,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        )
        // The error correction is level M and the margin is two modules.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints)
        // Pixels are laid out row by row: index i is column i % QR_SIZE and row i / QR_SIZE, so i
        // = 721 is (1, 1).
        val pixels = IntArray(QR_SIZE * QR_SIZE) { i ->
            if (matrix.get(i % QR_SIZE, i / QR_SIZE)) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        null
    }

    inner class QrAccountAdapter(val accounts: List<BankAccount>) : BaseAdapter(), Filterable {
        override fun getCount() = accounts.size
        override fun getItem(position: Int) = accounts[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val account = accounts[position]
            // The row binding rides in the root's tag so recycled rows skip inflation.
            val row = convertView?.tag as? ItemAccountDropdownBinding
                ?: ItemAccountDropdownBinding.inflate(LayoutInflater.from(parent.context), parent, false).also { it.root.tag = it }
            // The name comes from the filter's convertResultToString, so the row shows the same
            // text the field gets when this account is picked.
            row.tvDropdownAccountName.text = getFilter().convertResultToString(account)
            row.tvDropdownAccountNumber.text = account.accountNumber
            row.tvDropdownAccountType.text = account.accountTypeName
            row.tvDropdownBalance.text = "${account.currencyName} ${account.availableBalance}"
            bindImage(row.ivDropdownCardLogo, account)
            return row.root
        }
        override fun getFilter(): Filter = QrAccountFilter(this)

        /** The bank's logo first; the profile picture replaces it once loaded (MIB by hash, BML from the local store). */
        private fun bindImage(iv: ShapeableImageView, account: BankAccount) {
            iv.setImageResource(if (account.bank == "MIB") R.drawable.mib_logo else R.drawable.bml_logo_vector)
            // MIB accounts use the profile image hash as their key; BML accounts use bmlKey of a
            // non-blank profileId; any other case has no key and keeps the bank logo.
            val hash = account.profileImageHash?.takeIf { account.bank == "MIB" }
            val key = hash ?: account.profileId.takeIf { account.bank == "BML" && it.isNotBlank() }?.let { ProfileImageStore.bmlKey(it) }
            // The key is stored on the view before any load, so each bind of a recycled row puts
            // the new key, or null, in its tag.
            iv.tag = key
            if (key == null) return
            // A cached bitmap is shown at once, and no loader is started.
            dropdownProfileImageCache[key]?.let { iv.setImageBitmap(it); return }
            val app = requireActivity().application as BasedBankApp
            // Loaders run in the view's lifecycle scope, so they are cancelled with the view.
            viewLifecycleOwner.lifecycleScope.launch {
                if (hash != null) MibDropdownImageLoader(this@PayMvQrFragment, hash, iv, app).load()
                else DropdownImageLoader(this@PayMvQrFragment, key, iv).load()
            }
        }
    }
}
