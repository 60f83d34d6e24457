/*
 * Rebuilds a TransferReceiptData from the argument Bundle, picks one of three receipt layouts by
 * its bank field, and fills that layout through the matching bind method. Every layout goes
 * through bindButtons, which draws the on-screen card into a bitmap and either stores it in the
 * shared Pictures collection or writes it to a cache file that is offered through a FileProvider
 * to a share chooser. The recipient photo is set only by newInstance and is not in the Bundle, so
 * a fragment the system recreates shows initials in its place. When the fullscreen preference is
 * on, onResume hides the action bar and system bars and onPause brings them back.
 */
package sh.sar.basedbank.ui.home

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentReceiptBmlBinding
import sh.sar.basedbank.databinding.FragmentReceiptMfaisaBinding
import sh.sar.basedbank.databinding.FragmentReceiptMibBinding

/** The receipt of a finished transfer, in the layout of the bank that made it; saved or shared as a PNG. */
class TransferReceiptFragment : Fragment() {

    companion object {
        /** The data is not Parcelable, so its fields travel under ReceiptStore's JSON keys; the photo stays in memory. */
        fun newInstance(data: TransferReceiptData, toPhoto: Bitmap?): TransferReceiptFragment = TransferReceiptFragment().apply {
            this.toPhoto = toPhoto
            arguments = Bundle().apply {
                // Each key here must match the key onCreateView reads back, or that field arrives
                // as an empty string.
                putString("bank", data.bank); putString("amount", data.amount); putString("currency", data.currency)
                putString("fromLabel", data.fromLabel); putString("fromColorHex", data.fromColorHex)
                putString("fromProfileImageHash", data.fromProfileImageHash)
                putString("toLabel", data.toLabel); putString("toAccount", data.toAccount); putString("toBank", data.toBank)
                putString("remarks", data.remarks)
                putString("mibReferenceNo", data.mibReferenceNo); putString("mibTransactionDate", data.mibTransactionDate)
                putString("mibFromProfileName", data.mibFromProfileName); putString("mibTransactionType", data.mibTransactionType)
                putString("bmlFromName", data.bmlFromName); putString("bmlReference", data.bmlReference)
                putString("bmlTimestamp", data.bmlTimestamp); putString("bmlMessage", data.bmlMessage)
                putString("mfaisaTransactionType", data.mfaisaTransactionType); putString("mfaisaFromName", data.mfaisaFromName)
                putString("mfaisaFromMsisdn", data.mfaisaFromMsisdn); putString("mfaisaToMsisdn", data.mfaisaToMsisdn)
                // Read back with getLong, which yields 0 when the key is absent.
                putLong("mfaisaTimestamp", data.mfaisaTimestamp)
            }
        }
    }

    /**
     * Typed as ViewBinding because it holds whichever of the three generated bindings onCreateView
     * chose; it is null from onDestroyView until the next onCreateView.
     */
    private var _binding: ViewBinding? = null
    /**
     * Throws if used while no view exists, for example after onDestroyView.
     */
    private val binding get() = _binding!!
    private var toPhoto: Bitmap? = null
    /**
     * Assigned at the start of onCreateView, before any bind method or fileName reads it.
     */
    private lateinit var data: TransferReceiptData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val a = requireArguments()
        // Turns a missing key into an empty string for the non-null fields; fromProfileImageHash
        // is read without it, so it stays null and bindMib can skip the image fetch.
        fun s(key: String) = a.getString(key).orEmpty()
        data = TransferReceiptData(
            bank = s("bank"), amount = s("amount"), currency = s("currency"), fromLabel = s("fromLabel"),
            fromColorHex = s("fromColorHex"), fromProfileImageHash = a.getString("fromProfileImageHash"),
            toLabel = s("toLabel"), toAccount = s("toAccount"), toBank = s("toBank"), remarks = s("remarks"),
            mibReferenceNo = s("mibReferenceNo"), mibTransactionDate = s("mibTransactionDate"),
            mibFromProfileName = s("mibFromProfileName"), mibTransactionType = s("mibTransactionType"),
            bmlFromName = s("bmlFromName"), bmlReference = s("bmlReference"), bmlTimestamp = s("bmlTimestamp"),
            bmlMessage = s("bmlMessage"), mfaisaTransactionType = s("mfaisaTransactionType"),
            mfaisaFromName = s("mfaisaFromName"), mfaisaFromMsisdn = s("mfaisaFromMsisdn"),
            mfaisaToMsisdn = s("mfaisaToMsisdn"), mfaisaTimestamp = a.getLong("mfaisaTimestamp"),
        )
        // Any bank other than "BML" or "MFAISA", including an empty one, gets the MIB layout; the
        // view is filled inside also, before its root is returned.
        _binding = when (data.bank) {
            "BML" -> FragmentReceiptBmlBinding.inflate(inflater, container, false).also { bindBml(it) }
            "MFAISA" -> FragmentReceiptMfaisaBinding.inflate(inflater, container, false).also { bindMfaisa(it) }
            else -> FragmentReceiptMibBinding.inflate(inflater, container, false).also { bindMib(it) }
        }
        return binding.root
    }

    private fun bindBml(b: FragmentReceiptBmlBinding) {
        b.tvAmountCurrency.text = data.currency
        b.tvAmountValue.text = data.amount
        // The BML layout shows the amount twice: split across the header views and joined in the
        // detail row, e.g. currency "USD" and amount "10.00" give "USD 10.00".
        b.tvAmountRow.text = "${data.currency} ${data.amount}"
        b.tvFrom.text = data.bmlFromName
        b.tvToName.text = data.toLabel
        b.tvToAccount.text = data.toAccount
        b.tvReference.text = data.bmlReference
        b.tvTransactionDate.text = data.bmlTimestamp
        b.tvMessage.text = data.bmlMessage
        // A blank message hides both its value and its row label; the label copies the value's
        // visibility.
        val noMessage = data.bmlMessage.isBlank()
        b.tvMessage.visibility = if (noMessage) View.GONE else View.VISIBLE
        b.tvMessageRow.visibility = b.tvMessage.visibility
        bindRemarks(b.tvRemarks, b.remarksRow, b.remarksDivider)
        bindButtons(b.receiptCard, b.btnSave, b.btnShare)
    }

    private fun bindMib(b: FragmentReceiptMibBinding) {
        b.tvAmount.text = "${data.currency} ${data.amount}"
        b.tvFromLabel.text = data.fromLabel
        b.tvFromName.text = data.mibFromProfileName
        b.tvToLabel.text = data.toLabel
        b.tvToAccount.text = data.toAccount
        b.tvToBank.text = data.toBank
        b.tvPurpose.text = data.remarks
        b.tvReferenceNo.text = data.mibReferenceNo
        b.tvTransactionDate.text = data.mibTransactionDate
        // The value date shows the transaction date, since the data carries no separate value
        // date.
        b.tvValueDate.text = data.mibTransactionDate
        b.tvTransactionType.text = data.mibTransactionType
        bindButtons(b.receiptCard, b.btnSave, b.btnShare)
        // 48 dp in pixels, e.g. a density of 2.0 gives a 96 px square.
        val size = (48 * resources.displayMetrics.density).toInt()
        // Initials come from the MIB profile name, or from fromLabel when that name is blank,
        // coloured with the source account's colour; the recipient gets the photo passed in or
        // grey initials.
        b.ivFromAvatar.setImageBitmap(contactInitialsBitmap(data.mibFromProfileName.ifBlank { data.fromLabel }, data.fromColorHex, size))
        b.ivToAvatar.setImageBitmap(toPhoto ?: contactInitialsBitmap(data.toLabel, "#607D8B", size))
        // The sender's MIB profile picture replaces the initials once fetched.
        val hash = data.fromProfileImageHash ?: return
        // Without an image hash or any MIB session the initials stay.
        val app = requireActivity().application as BasedBankApp
        val session = app.anyMibSession() ?: return
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                try {
                    // The image arrives as Base64; decodeByteArray returns null for bytes it can't
                    // decode, and any exception also yields null, which keeps the initials.
                    app.anyMibFlow()?.fetchProfileImage(session, hash)?.let {
                        val bytes = Base64.decode(it, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                } catch (_: Exception) { null }
            }
            // lifecycleScope follows the fragment, not its view, so the fetch can finish after
            // onDestroyView; the null check skips writing into a view that is gone.
            if (bmp != null && _binding != null) b.ivFromAvatar.setImageBitmap(bmp)
        }
    }

    private fun bindMfaisa(b: FragmentReceiptMfaisaBinding) {
        b.tvAmount.text = "${data.currency} ${data.amount}"
        // The epoch-millisecond timestamp is formatted in the device's time zone with English
        // month names; a missing timestamp of 0 shows the epoch start.
        b.tvDateTime.text = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(Date(data.mfaisaTimestamp))
        b.tvFromName.text = data.mfaisaFromName
        b.tvFromMsisdn.text = data.mfaisaFromMsisdn
        b.tvToName.text = data.toLabel
        b.tvToMsisdn.text = data.mfaisaToMsisdn
        b.tvTransactionType.text = data.mfaisaTransactionType
        bindRemarks(b.tvRemarks, b.remarksRow, b.remarksDivider)
        bindButtons(b.receiptCard, b.btnSave, b.btnShare)
    }

    /**
     * Hides the remarks row and its divider together when the remarks are blank; the MIB layout
     * shows remarks as its purpose instead.
     */
    private fun bindRemarks(tv: android.widget.TextView, row: View, divider: View) {
        tv.text = data.remarks
        val shown = if (data.remarks.isBlank()) View.GONE else View.VISIBLE
        row.visibility = shown
        divider.visibility = shown
    }

    private fun bindButtons(card: View, save: View, share: View) {
        save.setOnClickListener {
            // The card is drawn on the main thread, where view drawing has to happen; only the PNG
            // compression and file writing move to IO.
            val bmp = render(card)
            lifecycleScope.launch {
                val ok = withContext(Dispatchers.IO) { saveReceipt(requireContext(), bmp) }
                Toast.makeText(requireContext(), if (ok) R.string.receipt_saved else R.string.receipt_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
        share.setOnClickListener {
            val bmp = render(card)
            lifecycleScope.launch {
                // A null URI means the cache write failed; the share then ends without a message,
                // unlike save.
                val uri = withContext(Dispatchers.IO) { receiptUri(requireContext(), bmp) } ?: return@launch
                val send = Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(send, getString(R.string.label_share)))
            }
        }
    }

    /** The receipt card as drawn on screen (the button row sits outside it). */
    private fun render(card: View): Bitmap {
        // createBitmap rejects a zero size, so a card that has not been laid out yet yields a 1 by
        // 1 image instead of a crash.
        val bmp = Bitmap.createBitmap(card.width.coerceAtLeast(1), card.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The white fill keeps transparent parts of the card from turning transparent in the PNG.
        canvas.drawColor(android.graphics.Color.WHITE)
        card.draw(canvas)
        return bmp
    }

    /**
     * The millisecond clock gives each saved file its own name, e.g. Receipt_BML_ followed by the
     * current time in milliseconds.
     */
    private fun fileName() = "Receipt_${data.bank}_${System.currentTimeMillis()}.png"

    /** As saveQrToPictures does for QR codes: MediaStore on API 29+, the Pictures folder before. */
    private fun saveReceipt(ctx: Context, bmp: Bitmap): Boolean = try {
        // From API 29 a MediaStore insert with RELATIVE_PATH puts the image under Pictures without
        // direct file access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName())
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // Returns true whenever the insert gave a URI and a stream opened, and false when
            // either came back null.
            uri?.let { ctx.contentResolver.openOutputStream(it).use { out -> out?.let { o -> bmp.compress(Bitmap.CompressFormat.PNG, 100, o) } } } != null
        } else {
            @Suppress("DEPRECATION")
            val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
            // Older versions write straight into the public Pictures folder; any exception, such
            // as a missing storage permission, ends in the catch and returns false.
            FileOutputStream(File(pictures, fileName())).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            true
        }
    } catch (_: Exception) {
        false
    }

    /** As shareQrUri does: a PNG in the cache (cacheDir/receipts, see file_paths.xml) behind the FileProvider. */
    private fun receiptUri(ctx: Context, bmp: Bitmap): Uri? = try {
        // The fixed name means every share overwrites the last one, so the cache holds a single
        // receipt.
        val file = File(File(ctx.cacheDir, "receipts").apply { mkdirs() }, "receipt.png")
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority is the package name plus ".fileprovider" and has to match the provider the
        // app declares.
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    } catch (_: Exception) {
        null
    }

    /** "Always show receipts full screen" (appearance settings): the toolbar and system bars step aside. */
    private val fullscreen get() =
        requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("always_fullscreen_receipt", false)

    override fun onResume() {
        super.onResume()
        if (!fullscreen) return
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        WindowCompat.getInsetsController(requireActivity().window, requireView()).hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onPause() {
        super.onPause()
        if (!fullscreen) return
        (activity as? AppCompatActivity)?.supportActionBar?.show()
        WindowCompat.getInsetsController(requireActivity().window, requireView()).show(WindowInsetsCompat.Type.systemBars())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding drops the view references and tells the avatar coroutine that the
        // view is gone.
        _binding = null
    }
}
