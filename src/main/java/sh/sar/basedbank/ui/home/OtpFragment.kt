/*
 * Shows every saved MIB and BML login's current and next TOTP code in a list, and lets the user
 * copy codes, export a seed as text and QR, or replace a seed. onViewCreated loads entries from
 * CredentialStore into the entries list, sorted by login rank, and OtpAdapter reads that same list
 * by reference. It then starts two coroutines: one fills in missing profile names from live
 * sessions, and one ticks every second to redraw the visible cards. A long-press opens the export
 * or update dialog; the update path validates and previews the input, asks for confirmation, then
 * saveSeed writes the store, patches the list entry and rebinds the row. QR scans return through
 * qrLauncher into whichever field scanTarget holds.
 */
package sh.sar.basedbank.ui.home

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlAccountClient
import sh.sar.basedbank.api.mib.MibProfileClient
import sh.sar.basedbank.databinding.DialogOtpExportSeedBinding
import sh.sar.basedbank.databinding.DialogOtpUpdateSeedBinding
import sh.sar.basedbank.databinding.FragmentOtpBinding
import sh.sar.basedbank.databinding.ItemOtpCardBinding
import sh.sar.basedbank.databinding.ViewOtpPreviewBinding
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.OtpauthParser
import sh.sar.basedbank.util.Totp

class OtpFragment : Fragment() {

    private var _binding: FragmentOtpBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!

    // list lives in memory; adapter reads it by reference
    private val entries: MutableList<OtpEntry> = mutableListOf()
    /**
     * Kept so saveSeed can notify the row; it is nulled in onDestroyView, so later notifications
     * are skipped.
     */
    private var adapter: OtpAdapter? = null

    // QR scan result is delivered back to whichever field started the scan
    private var scanTarget: EditText? = null
    /**
     * Registered as a field initializer, because the result API requires registration before the
     * fragment is started.
     */
    private val qrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // Cancelled scans, or results without the "qr_content" extra, are dropped silently.
        val scanned = result.data?.getStringExtra("qr_content") ?: return@registerForActivityResult
        // Null after the update dialog is dismissed or the view is destroyed, so a late result
        // goes nowhere.
        val target = scanTarget ?: return@registerForActivityResult
        fillScannedSeed(requireContext(), scanned, target)
    }

    companion object {
        /**
         * Puts the secret of a scanned otpauth QR into [target], offering a choice when the QR
         * holds several accounts. Shared with the sign-in screen's seed field.
         */
        internal fun fillScannedSeed(context: Context, scanned: String, target: EditText) {
            // Each parsed entry carries a secret and may carry an issuer and a name; the three
            // branches handle none, one and several entries.
            val parsed = OtpauthParser.parse(scanned)
            when {
                parsed.isEmpty() ->
                    Toast.makeText(context, "No OTP data found in QR", Toast.LENGTH_SHORT).show()
                parsed.size == 1 ->
                    target.setText(parsed[0].secret)
                else -> {
                    // Label fallback order is issuer with name, then name alone, then the first 8
                    // secret characters with an ellipsis, e.g. "JBFHX9CSUMMI2IFV" becomes
                    // "JBSWY3DP…".
                    val labels = parsed.map { p ->
                        when {
                            !p.issuer.isNullOrBlank() -> "${p.issuer} (${p.name})"
                            !p.name.isNullOrBlank() -> p.name
                            else -> "${p.secret.take(8)}…"
                        }
                    }
                    // Labels are built in the same order as parsed, so the chosen index maps
                    // straight back to its secret.
                    MaterialAlertDialogBuilder(context)
                        .setTitle("Choose account")
                        .setItems(labels.toTypedArray()) { _, which ->
                            target.setText(parsed[which].secret)
                        }
                        .show()
                }
            }
        }

        /**
         * Renders the live code for [seed] into a preview (the update dialog's, the sign-in
         * screen's), or hides it while no valid seed is present.
         */
        internal fun refreshPreview(seed: String?, preview: ViewOtpPreviewBinding) {
            try {
                // Throwing for null sends the missing seed through the same catch that hides the
                // preview when Totp.generate rejects a seed.
                if (seed == null) throw IllegalArgumentException()
                preview.tvOtpCode.text = Totp.generate(seed)
                preview.tvNextOtpCode.text = Totp.generate(seed, periodOffset = 1)
                preview.otpTimer.max = 30
                // Seconds left in the 30-second window: at epoch second 1000, 1000 % 30 = 10, so
                // progress is 20; the value ranges from 1 to 30 and is never 0.
                preview.otpTimer.progress = (30 - (System.currentTimeMillis() / 1000) % 30).toInt()
                preview.root.visibility = View.VISIBLE
            } catch (e: Exception) {
                // INVISIBLE rather than GONE, so the preview keeps its space in the layout.
                preview.root.visibility = View.INVISIBLE
            }
        }
    }

    /** One OTP-capable login; built from the saved OTP seed plus its
     *  personal-profile name, when one is available, for display. */
    private data class OtpEntry(
        val bank: String,       // "MIB" | "BML"
        val loginId: String,
        val account: String,    // username/login account
        val name: String?,      // full name from the personal profile
        val seed: String
    )

    /**
     * NO_POSITION means the holder is not currently bound to an item, so no menu is shown.
     */
    private fun showSeedMenu(anchor: View, position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        PopupMenu(anchor.context, anchor).apply {
            // Item ids 1 and 2 are the ones the when block below matches on.
            menu.add(0, 1, 0, "Export seed")
            menu.add(0, 2, 1, "Update seed")
            setOnMenuItemClickListener { item ->
                val entry = entries.getOrNull(position) ?: return@setOnMenuItemClickListener false
                when (item.itemId) {
                    1 -> showExportDialog(entry)
                    2 -> showUpdateDialog(position)
                }
                true
            }
            show()
        }
    }

    /** "<bank> · <name>", falling back to the account when no name is known. */
    private fun entryTitle(entry: OtpEntry) = "${entry.bank} · ${entry.name ?: entry.account}"

    // ---- Export ----

    private fun showExportDialog(entry: OtpEntry) {
        val ctx = requireContext()
        val dialogBinding = DialogOtpExportSeedBinding.inflate(layoutInflater)

        // The QR encodes this otpauth URI built from the bank label and seed, while the text view
        // shows the bare seed.
        val otpauth = OtpauthParser.buildUri(entry.bank, entry.seed)
        // Grouped in fours for reading, e.g. "JBFHX9CSUMMI2IFV" becomes "JBSW Y3DP EHPK 3PXP".
        dialogBinding.tvSeed.text = entry.seed.chunked(4).joinToString(" ")

        // 220 dp converted to pixels, e.g. density 2.75 gives 605 px.
        val qrSize = (220 * resources.displayMetrics.density).toInt()
        // If encoding fails, renderQr returns null and the image view keeps its layout default.
        renderQr(otpauth, qrSize)?.let { dialogBinding.ivSeedQr.setImageBitmap(it) }

        dialogBinding.btnCopySeed.setOnClickListener {
            copySensitive(ctx, entry.seed, "Seed copied")
        }

        MaterialAlertDialogBuilder(ctx)
            .setTitle(entryTitle(entry))
            .setView(dialogBinding.root)
            .setPositiveButton("Done", null)
            .show()
    }

    /**
     * The writer scales the QR matrix to size×size; margin 0 leaves no quiet zone inside the
     * bitmap.
     */
    private fun renderQr(content: String, size: Int): Bitmap? = try {
        val hints = mapOf(
            EncodeHintType.MARGIN to 0,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        )
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        // Pixels are filled row by row: index i maps to x = i % size and y = i / size, e.g. with
        // size 600, i = 601 is (1, 1).
        val pixels = IntArray(size * size) { i ->
            if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        null
    }

    /** Copies [text] to the clipboard, marked as sensitive on Android 13+;
     *  the toast is only shown on older versions. */
    private fun copySensitive(context: Context, text: String, message: String) {
        val clip = ClipData.newPlainText("OTP seed", text)
        // EXTRA_IS_SENSITIVE exists from API 33; it asks the system not to show the clip's content
        // in its clipboard preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(clip)
        // From API 33 the system shows its own copy confirmation, so the toast only appears on
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // ---- Update ----

    private fun showUpdateDialog(position: Int) {
        // Reads the entry now so revalidate can compare the typed seed against the current one.
        val entry = entries.getOrNull(position) ?: return
        val ctx = requireContext()
        val dialogBinding = DialogOtpUpdateSeedBinding.inflate(layoutInflater)

        dialogBinding.tvSeedWarning.text =
            "Saving will replace the current seed for this login, and the old one can't " +
            "be recovered. If you might still need it, export it first."

        // Holds the validated candidate, or null when the input is blank, invalid or identical to
        // the current seed. revalidate, the ticker and the Replace handler all read it.
        var pendingSecret: String? = null

        // Tap the preview to copy the live code, as on the list cards.
        dialogBinding.cardOtp.root.setOnClickListener {
            // Before a valid seed is entered the code text is empty, and copyCode ignores empty
            // text.
            copyCode(it.context, dialogBinding.cardOtp.tvOtpCode.text, "OTP copied")
        }

        // create() rather than show(), so the listeners below are attached first. Overriding the
        // positive button's click in onShow stops its automatic dismissal, and the dialog then
        // closes only through the confirm callback.
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle("Update seed · ${entry.bank}")
            .setView(dialogBinding.root)
            .setPositiveButton("Replace", null)
            .setNegativeButton("Cancel", null)
            .create()

        // Re-derives the candidate seed from the field, validates it, and
        // refreshes the preview and the Replace button's state.
        fun revalidate() {
            // resolveSecret accepts whatever the user typed and returns the secret, or null when
            // none can be resolved.
            val raw = dialogBinding.etNewSeed.text?.toString().orEmpty()
            pendingSecret = OtpauthParser.resolveSecret(raw)
            dialogBinding.tilNewSeed.error = when {
                raw.isBlank() -> null
                pendingSecret == null -> "Not a valid TOTP seed"
                // Invalid input is checked before the duplicate check, so a duplicate message only
                // appears for a resolvable seed.
                pendingSecret == entry.seed -> "This is already the current seed"
                else -> null
            }
            // Cleared only after the error is set, so the "already current" message still shows
            // while Replace stays disabled.
            if (pendingSecret == entry.seed) pendingSecret = null
            // getButton returns null before the dialog is shown, and the ? skips the call; onShow
            // disables the button at that point instead.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = pendingSecret != null
            refreshPreview(pendingSecret, dialogBinding.cardOtp)
        }

        dialogBinding.etNewSeed.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = revalidate()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        dialogBinding.btnScanNewSeed.setOnClickListener {
            // The scan result is written into this field with setText, which fires the TextWatcher
            // and so runs revalidate.
            scanTarget = dialogBinding.etNewSeed
            qrLauncher.launch(Intent(ctx, QrScannerActivity::class.java))
        }

        // Refreshes the preview every second while the dialog is open.
        val ticker = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                refreshPreview(pendingSecret, dialogBinding.cardOtp)
                delay(1000L)
            }
        }

        dialog.setOnDismissListener {
            ticker.cancel()
            // Identity check, so the target is cleared only if it still points at this dialog's
            // field.
            if (scanTarget === dialogBinding.etNewSeed) scanTarget = null
        }

        dialog.setOnShowListener {
            val replace = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Starts disabled; revalidate enables it once a new, valid seed is entered.
            replace.isEnabled = false
            replace.setOnClickListener {
                // Read at click time, so the latest validated value is used.
                val newSeed = pendingSecret ?: return@setOnClickListener
                // The seed is saved and the dialog closed only after the second confirmation.
                confirmReplace(entry) {
                    saveSeed(position, newSeed)
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    private fun confirmReplace(entry: OtpEntry, onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Delete old seed?")
            .setMessage("The current seed for ${entryTitle(entry)} will " +
                "be replaced and can't be recovered afterwards.")
            .setPositiveButton("Replace") { _, _ -> onConfirm() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The entry is looked up again by position, and its bank decides which store method receives
     * the new seed.
     */
    private fun saveSeed(position: Int, newSeed: String) {
        val entry = entries.getOrNull(position) ?: return
        val ctx = requireContext()
        val store = CredentialStore(ctx)
        when (entry.bank) {
            "MIB" -> {
                // For MIB, the flow returned by mibFlowFor for this login also gets the new seed,
                // so it does not go on using the old one.
                store.updateMibOtpSeed(entry.loginId, newSeed)
                // Also update the seed held by this login's live flow.
                (requireActivity().application as BasedBankApp)
                    .mibFlowFor(entry.loginId).updateOtpSeed(newSeed)
            }
            "BML" -> store.updateBmlOtpSeed(entry.loginId, newSeed)
        }
        // The data class is immutable, so a copy replaces the entry; the adapter reads this same
        // list, and the rebind shows the new seed.
        entries[position] = entry.copy(seed = newSeed)
        adapter?.notifyItemChanged(position)
        Toast.makeText(requireContext(), "Seed updated", Toast.LENGTH_SHORT).show()
    }

    private fun copyCode(context: Context, text: CharSequence, message: String) {
        // Removes the display space, e.g. "123 456" becomes "123456".
        val code = text.toString().replace(" ", "")
        // The "------" placeholder contains '-', so failed codes are never copied; empty text is
        // skipped too.
        if (code.isEmpty() || code.contains('-')) return
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("OTP", code))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOtpBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        val store = CredentialStore(ctx)
        val app = requireActivity().application as BasedBankApp
        // rank maps a login key to a sort value, and the loaded logins are ordered by it.
        val rank = store.loginRank()

        // Collect the MIB and BML logins, then order them by the store's login
        // rank. Names come from the cached profiles; missing ones are fetched below.
        val loaded = buildList<Pair<String, OtpEntry>> {
            for (loginId in store.getMibLoginIds()) {
                // Logins whose credentials cannot be loaded are left out of the list.
                val creds = store.loadMibCredentials(loginId) ?: continue
                add(CredentialStore.loginKey("mib", loginId) to
                    OtpEntry("MIB", loginId, creds.username,
                        store.loadMibFullName(loginId), creds.otpSeed))
            }
            for (loginId in store.getBmlLoginIds()) {
                val creds = store.loadBmlCredentials(loginId) ?: continue
                add(CredentialStore.loginKey("bml", loginId) to
                    OtpEntry("BML", loginId, creds.username,
                        store.loadBmlUserProfile(loginId)?.fullName?.takeIf { it.isNotBlank() },
                        creds.otpSeed))
            }
        }.sortedBy { (key, _) -> rank(key) }.map { it.second }
        // The list object is cleared and refilled rather than replaced, because a new view on the
        // same fragment instance reuses the field.
        entries.clear()
        entries.addAll(loaded)

        val otpAdapter = OtpAdapter(entries)
        adapter = otpAdapter
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = otpAdapter
        // Set once from the loaded list; the name fetch below never adds or removes rows.
        binding.emptyState.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE

        // Fill in missing names from each login's live session. Best-effort:
        // a login without a session, or whose fetch fails, keeps its row as it is.
        viewLifecycleOwner.lifecycleScope.launch {
            var changed = false

            for (loginId in store.getMibLoginIds()) {
                // Only MIB logins with no cached name and an active session reach the fetch.
                if (store.loadMibFullName(loginId) != null) continue
                val session = app.mibSessions[loginId] ?: continue
                app.mibFlowFor(loginId)
                // Each fetch runs on IO, one login after another, and any exception becomes null.
                val fetched = withContext(Dispatchers.IO) {
                    try {
                        MibProfileClient().fetchPersonalProfile(session)
                    } catch (e: Exception) {
                        null
                    }
                }
                if (fetched != null) {
                    // The whole profile is cached, so the next time the screen opens this login
                    // needs no fetch.
                    store.saveMibUserProfile(loginId, CredentialStore.MibUserProfile(
                        fetched.fullName,
                        fetched.username,
                        fetched.email,
                        fetched.mobile,
                        fetched.enrolled))
                    // Found by bank and loginId rather than by position, because the list is
                    // sorted by rank.
                    val idx = entries.indexOfFirst { it.bank == "MIB" && it.loginId == loginId }
                    if (idx >= 0) {
                        entries[idx] = entries[idx].copy(name = fetched.fullName)
                        changed = true
                    }
                }
            }

            for (loginId in store.getBmlLoginIds()) {
                val cached = store.loadBmlUserProfile(loginId)
                // A cached profile with a non-blank name skips the fetch; a missing profile or a
                // blank name goes on to fetch.
                if (cached?.fullName?.isNotBlank() == true) continue
                val session = app.bmlSessions[loginId] ?: continue
                val fetched = withContext(Dispatchers.IO) {
                    try {
                        BmlAccountClient().fetchUserInfo(session)
                    } catch (e: Exception) {
                        null
                    }
                }
                if (fetched != null) {
                    store.saveBmlUserProfile(loginId, CredentialStore.BmlUserProfile(
                        fetched.fullName,
                        fetched.email,
                        fetched.mobile,
                        fetched.customerId,
                        fetched.idCard,
                        fetched.birthdate))
                    val idx = entries.indexOfFirst { it.bank == "BML" && it.loginId == loginId }
                    if (idx >= 0) {
                        entries[idx] = entries[idx].copy(name = fetched.fullName)
                        changed = true
                    }
                }
            }
            // One full refresh after both loops, and only when at least one name changed.
            if (changed) otpAdapter.notifyDataSetChanged()
        }

        // One tick loop drives every card's countdown, so all rows stay in sync.
        viewLifecycleOwner.lifecycleScope.launch {
            // Cancelled with the view lifecycle, so tick never runs against a cleared binding.
            while (isActive) {
                otpAdapter.tick()
                delay(1000L)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on each resume, so the activity title is restored whenever this screen returns to
        // the front.
        requireActivity().setTitle("OTP Codes")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the references tied to the destroyed view; the entries list itself stays on the
        // fragment.
        adapter = null
        scanTarget = null
        _binding = null
    }

    /**
     * Inner, so it can reach the fragment's binding and copyCode; it is given the fragment's own
     * list object.
     */
    private inner class OtpAdapter(private val entries: List<OtpEntry>) :
        RecyclerView.Adapter<OtpAdapter.VH>() {

        inner class VH(val b: ItemOtpCardBinding) : RecyclerView.ViewHolder(b.root)

        override fun getItemCount() = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = ItemOtpCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(b)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val entry = entries[position]
            val b = holder.b
            b.tvOtpBank.text = entry.bank
            // Shows "Authenticator" when no profile name is known.
            b.tvOtpLabel.text = entry.name ?: "Authenticator"
            b.ivBankLogo.setImageResource(
                if (entry.bank == "BML") R.drawable.bml_logo_vector else R.drawable.mib_logo
            )
            // Draws the codes right away instead of waiting up to a second for the next tick.
            update(b, entry.seed)

            // Tap anywhere on the card to copy the live code.
            b.root.setOnClickListener { v -> copyCode(v.context, b.tvOtpCode.text, "OTP copied") }
            // Long-press opens the export / update menu.
            b.root.setOnLongClickListener { v ->
                showSeedMenu(v, holder.bindingAdapterPosition)
                true  // consume, so the tap's copy doesn't also fire
            }
            // The copy buttons copy the current and the next code.
            b.btnCopyOtp.setOnClickListener { v -> copyCode(v.context, b.tvOtpCode.text, "OTP copied") }
            // Copies the next period's code, using "Next OTP copied" as the message.
            b.btnCopyNextOtp.setOnClickListener { v -> copyCode(v.context, b.tvNextOtpCode.text, "Next OTP copied") }
        }

        /** Refreshes every visible card — driven by the single tick loop. */
        fun tick() {
            for (i in entries.indices) {
                // Only holders currently laid out are found; off-screen rows are skipped and
                // redrawn when they are bound.
                val vh = binding.recyclerView.findViewHolderForAdapterPosition(i) as? VH ?: continue
                update(vh.b, entries[i].seed)
            }
        }

        private fun update(b: ItemOtpCardBinding, seed: String) {
            // The placeholders remain if generation throws, e.g. for an invalid seed.
            var currentOtp = "------"
            var nextOtp = "------"
            try { currentOtp = Totp.generate(seed) } catch (e: Exception) {}
            try { nextOtp = Totp.generate(seed, periodOffset = 1) } catch (e: Exception) {}

            // Splits into 3 + 3 for display, e.g. "123456" becomes "123 456" and the placeholder
            // becomes "--- ---".
            b.tvOtpCode.text = "${currentOtp.take(3)} ${currentOtp.drop(3)}"
            b.tvNextOtpCode.text = "${nextOtp.take(3)} ${nextOtp.drop(3)}"

            // Same countdown formula as refreshPreview, from 30 down to 1, so every card shows the
            // same value on a given tick.
            val remaining = (30 - (System.currentTimeMillis() / 1000) % 30).toInt()
            b.otpProgress.progress = remaining
            b.tvOtpCountdown.text = remaining.toString()

            // Show a different warning color when the code is about to expire.
            val expiringSoon = remaining <= 5
            val primary = MaterialColors.getColor(
                b.root, if (expiringSoon) com.google.android.material.R.attr.colorError
                        else com.google.android.material.R.attr.colorPrimary
            )
            b.otpProgress.setIndicatorColor(primary)
            b.tvOtpCode.setTextColor(primary)
            // The countdown text takes the error color only while the code is expiring, and
            // otherwise uses colorOnSurfaceVariant.
            b.tvOtpCountdown.setTextColor(
                if (expiringSoon) primary
                else MaterialColors.getColor(b.root, com.google.android.material.R.attr.colorOnSurfaceVariant)
            )
        }
    }
}
