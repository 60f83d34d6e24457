/*
 * Shows a wallet list of MIB cards and active BML card accounts taken from the activity-shared
 * HomeViewModel, with QR and NFC pay buttons on each card. Both LiveData observers rebuild the
 * whole list through refreshList. Cached MIB cards are shown first, and then the activity is asked
 * to refresh. A QR tap stores the card's account number in pendingQrAccountNumber and then starts
 * the scanner. The result callback checks the scanned URL and opens a transfer for that account.
 * Companion helpers handle the card image, status badge and masked number for both card kinds.
 */
package sh.sar.basedbank.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.MibCard
import sh.sar.basedbank.databinding.FragmentPayWithCardBinding
import sh.sar.basedbank.util.CardsCache
import sh.sar.basedbank.util.bmlapi.BmlCardParser

class PayWithCardFragment : Fragment() {

    private var _binding: FragmentPayWithCardBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it after _binding is nulled
     * throws.
     */
    private val binding get() = _binding!!
    private val viewModel: HomeViewModel by activityViewModels()
    /**
     * Written by a card's QR click and read by qrLauncher's callback. It is cleared only when the
     * callback reaches its last line, so a cancelled scan keeps the value until the next QR tap
     * overwrites it.
     */
    private var pendingQrAccountNumber: String? = null // account selected before QR scan

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the fragment is started.
     */
    private val qrLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val content = result.data?.getStringExtra("qr_content") ?: return@registerForActivityResult
        // Only these two URL prefixes are accepted; any other scanned text just shows a toast.
        if (!content.startsWith("https://ebanking.bankofmaldives.com.mv/qrpay/") &&
            !content.startsWith("https://pay.bml.com.mv/app/")) {
            Toast.makeText(requireContext(), R.string.transfer_qr_invalid, Toast.LENGTH_SHORT).show()
        } else {
            // This branch requires the host activity to be HomeActivity, since the cast is
            // unchecked.
            val activity = requireActivity() as HomeActivity
            activity.navigateTo(R.id.nav_transfer,
                TransferFragment.newInstanceFromBmlQr(content, pendingQrAccountNumber))
        }
        pendingQrAccountNumber = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPayWithCardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = CardWalletAdapter(emptyList(), requireContext())
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        // 16dp in pixels; for example, at density 3 this is 48 px of extra bottom padding.
        val fabExtra = (16 * resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerView) { v, insets ->
            val usingBottomNav = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            // With the bottom_nav preference on, the system bar inset is ignored and only fabExtra
            // is applied. Otherwise, a 48 px inset plus 48 px gives 96 px of padding.
            val bottom = if (usingBottomNav) 0 else insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, fabExtra + bottom)
            insets
        }

        binding.swipeRefresh.setOnRefreshListener {
            (activity as? HomeActivity)?.triggerRefresh()
        }

        // Local function shared by both observers. It lists MIB cards first, then accounts whose
        // profileType is one of the three BML card types and whose status is Active, ignoring
        // case. Null LiveData values count as empty.
        fun refreshList() {
            val items = buildList {
                (viewModel.mibCards.value ?: emptyList()).forEach { add(CardItem.Mib(it)) }
                (viewModel.accounts.value ?: emptyList())
                    .filter { it.profileType in listOf("BML_PREPAID", "BML_CREDIT", "BML_DEBIT") && it.statusDesc.equals("Active", ignoreCase = true) }
                    .forEach { add(CardItem.Bml(it)) }
            }
            adapter.update(items)
            // Any rebuild ends both the initial loading state and a pull-to-refresh spinner,
            // whether or not items were found.
            binding.loadingView.visibility = View.GONE
            binding.swipeRefresh.isRefreshing = false
            binding.emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            binding.recyclerView.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
        }

        viewModel.mibCards.observe(viewLifecycleOwner) { refreshList() }
        viewModel.accounts.observe(viewLifecycleOwner) { refreshList() }

        // Show cached cards immediately
        val cached = CardsCache.load(requireContext())
        // Setting mibCards makes the observer above rebuild the list from the cache. When the
        // cache is empty, the loading view stays until the next refreshList run hides it.
        if (cached.isNotEmpty()) {
            viewModel.mibCards.value = cached
        } else {
            binding.loadingView.visibility = View.VISIBLE
        }
        // Ask the activity to refresh cards; the observers update the list when data arrives
        (activity as? HomeActivity)?.triggerRefreshCards()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the title is restored when returning from another screen.
        requireActivity().title = getString(R.string.nav_pay_with_card)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    private inner class CardWalletAdapter(
        private var cards: List<CardItem>,
        private val context: Context
    ) : RecyclerView.Adapter<CardWalletAdapter.VH>() {

        /**
         * Replaces the whole list and rebinds every row; no diffing is done.
         */
        fun update(newCards: List<CardItem>) {
            cards = newCards
            notifyDataSetChanged()
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            private val ivCardImage: ImageView = view.findViewById(R.id.ivCardImage)
            private val tvCardOwner: TextView = view.findViewById(R.id.tvCardOwner)
            private val tvCardNumber: TextView = view.findViewById(R.id.tvCardNumber)
            private val tvCardType: TextView = view.findViewById(R.id.tvCardType)
            private val tvCardStatus: TextView = view.findViewById(R.id.tvCardStatus)
            private val btnPayQr: View = view.findViewById(R.id.btnPayQr)
            private val btnPayNfc: View = view.findViewById(R.id.btnPayNfc)

            fun bind(item: CardItem) {
                when (item) {
                    is CardItem.Mib -> {
                        tvCardOwner.text = item.card.cardHolderName
                        tvCardNumber.text = formatMasked(item.card.maskedCardNumber)
                        tvCardType.text = item.card.cardTypeDesc
                        val assetPath = cardImageAsset(item.card)
                        if (assetPath != null) {
                            loadCardImage(ivCardImage, assetPath)
                        } else {
                            ivCardImage.setImageDrawable(null)
                        }
                        // The MIB status badge appears unless the status code maps to null.
                        bindCardStatus(tvCardStatus, mibCardStatusLabel(item.card.cardStatus))
                    }
                    is CardItem.Bml -> {
                        tvCardOwner.text = item.account.accountBriefName
                        tvCardNumber.text = formatMasked(item.account.accountNumber)
                        tvCardType.text = item.account.accountTypeName
                        loadCardImage(ivCardImage, BmlCardParser.cardImageAsset(item.account))
                        // refreshList only admits Active accounts, so this badge stays hidden for
                        // every listed BML card.
                        bindCardStatus(tvCardStatus, item.account.statusDesc.takeUnless { it.equals("Active", ignoreCase = true) })
                    }
                }

                val isMib = item is CardItem.Mib

                // MIB cards only get a toast. For BML cards, the account number is stored before
                // the scanner starts so the result callback knows which account to pay from.
                btnPayQr.setOnClickListener {
                    if (isMib) {
                        Toast.makeText(context, R.string.mib_qr_nfc_not_supported, Toast.LENGTH_SHORT).show()
                    } else {
                        pendingQrAccountNumber = (item as CardItem.Bml).account.accountNumber
                        qrLauncher.launch(Intent(requireContext(), QrScannerActivity::class.java))
                    }
                }

                // Checked on each bind; the NFC button is disabled on devices with no NFC adapter.
                // When enabled, it only shows a toast for either card kind.
                val hasNfc = NfcAdapter.getDefaultAdapter(context) != null
                btnPayNfc.isEnabled = hasNfc
                btnPayNfc.setOnClickListener {
                    val msg = if (isMib) R.string.mib_qr_nfc_not_supported else R.string.work_in_progress
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(context).inflate(R.layout.item_card_wallet, parent, false)
            return VH(view)
        }

        /**
         * Positions index straight into the list last passed to update.
         */
        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(cards[position])
        override fun getItemCount(): Int = cards.size
    }

    companion object {
        // Maps MIB cardType codes to their card image asset; unknown codes return null.
        fun cardImageAsset(card: MibCard): String? = when (card.cardType) {
            "53" -> "cards/mib/visa_black_platinum.png"
            "57" -> "cards/mib/visa_blue_everyday.png"
            "70" -> "cards/mib/visa_business.png"
            else -> null
        }

        /**
         * A missing or unreadable asset leaves the image cleared instead of showing a stale bitmap
         * from a recycled row.
         */
        fun loadCardImage(imageView: ImageView, assetPath: String) {
            try {
                imageView.context.assets.open(assetPath).use { stream ->
                    imageView.setImageBitmap(BitmapFactory.decodeStream(stream))
                }
            } catch (e: Exception) {
                imageView.setImageDrawable(null)
            }
        }

        /**
         * A null label hides the badge. Any other label is shown on a dark, translucent rectangle
         * with 12dp rounded corners.
         */
        fun bindCardStatus(tv: TextView, statusLabel: String?) {
            if (statusLabel == null) {
                tv.visibility = View.GONE
            } else {
                tv.visibility = View.VISIBLE
                tv.text = statusLabel
                val density = tv.context.resources.displayMetrics.density
                tv.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12 * density
                    // ARGB value with alpha 0xCC, roughly 80% opaque.
                    setColor(0xCC212121.toInt())
                }
            }
        }

        /**
         * CHST0 maps to null, so no badge is shown; any other code is shown as its raw string.
         */
        fun mibCardStatusLabel(cardStatus: String): String? = when (cardStatus) {
            "CHST0" -> null
            else -> cardStatus
        }

        /**
         * Keeps only the last four characters; for example, "4111111111111111" becomes "••••
         * 1111". Input shorter than four characters is returned unchanged.
         */
        fun formatMasked(masked: String): String {
            if (masked.length < 4) return masked
            val last4 = masked.takeLast(4)
            return "•••• $last4"
        }
    }
}
