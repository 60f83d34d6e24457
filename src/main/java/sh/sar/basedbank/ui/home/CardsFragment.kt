/*
 * Shows the user's payment cards from two sources, MIB cards and BML card-type accounts, in a
 * horizontally snapping carousel. One card can be opened in a manage view (freeze or unfreeze,
 * default card, hide from dashboard) or in a tap-to-pay view that arms an NFC card-emulation
 * token. Both LiveData observers funnel into rebuildCards, which sorts the cards, puts the default
 * card first, feeds CardStackAdapter and refreshes the dots and buttons. Manage and tap modes
 * share one overlay card view: entering saves the carousel card's position and flies the overlay
 * in from it, and exiting flies it back there before the carousel is restored. The two mode flags
 * gate buildDots, the drag-down gesture and back handling. onPause, onResume and onDestroyView
 * clear and re-arm the emulator token.
 */
package sh.sar.basedbank.ui.home

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.MibCard
import sh.sar.basedbank.databinding.FragmentCardsBinding
import sh.sar.basedbank.nfc.BmlHostCardEmulatorService
import sh.sar.basedbank.util.CardsCache
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.NfcPaymentUtil
import sh.sar.basedbank.util.PaymvQrParser
import sh.sar.basedbank.util.bmlapi.BmlCardParser

class CardsFragment : Fragment() {

    companion object {
        /**
         * Argument keys read back once by rebuildCards, after card data has arrived, to open tap
         * mode automatically.
         */
        private const val ARG_AUTO_TAP_MODE = "auto_tap_mode"
        private const val ARG_AUTO_TAP_ACCOUNT = "auto_tap_account"

        /**
         * The fragment opens straight into tap-to-pay. With a null account number, rebuildCards
         * picks the first BML card in the sorted list instead of a specific account.
         */
        fun newInstanceWithAutoTapMode(accountNumber: String? = null) = CardsFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_AUTO_TAP_MODE, true)
                if (accountNumber != null) putString(ARG_AUTO_TAP_ACCOUNT, accountNumber)
            }
        }

        /**
         * Maps a MIB card type to an asset path, or null if unknown.
         */
        fun cardImageAsset(card: MibCard): String? = when (card.cardType) {
            "701" -> "cards/mib/visa_bingaa_mvr.png"
            "702" -> "cards/mib/visa_bingaa_usd.png"
            "53"  -> "cards/mib/visa_black_platinum.png"
            "57"  -> "cards/mib/visa_blue_everyday.png"
            "70"  -> "cards/mib/visa_business.png"
            "51"  -> "cards/mib/faisa_card.png"
            else  -> null
        }

        /** Loads an asset image into the given [ImageView], or clears it if loading fails. */
        fun loadCardImage(imageView: ImageView, assetPath: String) {
            try {
                imageView.context.assets.open(assetPath).use { stream ->
                    imageView.setImageBitmap(BitmapFactory.decodeStream(stream))
                }
            } catch (_: Exception) {
                imageView.setImageDrawable(null)
            }
        }

        /**
         * Maps a MIB card_status code to a human-readable label shown in the card overlay.
         * Returns null for CHST0 (active/normal) — no label needed.
         */
        fun mibCardStatusLabel(cardStatus: String): String? = when (cardStatus) {
            "CHST0"  -> null
            "CHST20" -> "Temporary blocked by client"
            else     -> cardStatus
        }

        /**
         * Only the exact code CHST0 counts as active. Any other code, including CHST20, dims the
         * card and places it in the inactive group of rebuildCards.
         */
        fun isMibCardActive(cardStatus: String): Boolean = cardStatus == "CHST0"

        /** A carousel card's own alpha: inactive cards are dimmed to 0.45. */
        fun cardStatusAlpha(item: CardItem): Float = when (item) {
            is CardItem.Mib -> if (isMibCardActive(item.card.cardStatus)) 1.0f else 0.45f
            is CardItem.Bml -> if (item.account.statusDesc.equals("Active", ignoreCase = true)) 1.0f else 0.45f
        }

        /**
         * Only CHST20 counts as frozen. Other non-CHST0 codes are inactive but not frozen, so for
         * those cards the freeze button still offers to freeze.
         */
        fun isMibCardFrozen(cardStatus: String): Boolean = cardStatus == "CHST20"

        /**
         * A null label hides the view. Otherwise the label is drawn on a rounded background with a
         * 12 dp corner radius, converted to pixels and rebuilt on each call.
         */
        fun bindCardStatus(tv: TextView, statusLabel: String?) {
            if (statusLabel == null) {
                tv.isVisible = false
            } else {
                tv.isVisible = true
                tv.text = statusLabel
                val density = tv.context.resources.displayMetrics.density
                tv.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12 * density
                    setColor(0xCC212121.toInt())
                }
            }
        }
        /**
         * For example "1234567890" becomes "•••• 7890". A string shorter than four characters,
         * such as "123", is returned unchanged.
         */
        fun formatMasked(masked: String): String =
            if (masked.length >= 4) "•••• " + masked.takeLast(4) else masked
    }

    /**
     * The binding is null from onDestroyView until the next onCreateView, and the binding getter
     * throws in that window. Coroutine continuations therefore check _binding before touching
     * views.
     */
    internal var _binding: FragmentCardsBinding? = null
    internal val binding get() = _binding!!

    /**
     * This view model is scoped to the activity, so mibCards and accounts set by the activity's
     * refresh reach the observers here.
     */
    private val viewModel: HomeViewModel by activityViewModels()
    /**
     * The store is lazy because requireContext cannot be called while the fragment is being
     * constructed.
     */
    private val store by lazy { CredentialStore(requireContext()) }

    /**
     * The ordered list on screen, replaced as a whole by rebuildCards. currentCardPosition indexes
     * into it, and every button handler reads the card through that index.
     */
    private var cards: List<CardItem> = emptyList()
    private var currentCardPosition = 0
    private var isManageMode = false
    /**
     * Key from cardItemKey for the card shown in manage mode, so rebindManagedCardIfNeeded can
     * find it again after a rebuild moves it.
     */
    private var managedCardKey: String? = null
    /**
     * Makes the automatic tap mode from the arguments fire at most once, even though rebuildCards
     * runs on every data change.
     */
    private var autoTapModeTriggered = false
    internal var isTapMode = false
    /**
     * Set when onPause drops the armed token in tap mode, so onResume knows to fetch a new one.
     */
    private var tapTokenClearedOnPause = false
    /**
     * This flag is public and read or written outside this class, including by the performBmlFreezeToggle extension.
     */
    var freezeInFlight = false
    /**
     * Kept so the view's endlessly repeating animator can be stopped when tap mode ends or the
     * view is destroyed.
     */
    private var tapAnimView: NfcTapAnimationView? = null

    // Cancel-by-dragging-down gesture state
    private var swipeDragStartRawY = 0f
    /**
     * Becomes true once a drag passes 12 px down. Until then, touch events are not consumed as a
     * drag.
     */
    private var swipeIsDragging = false

    // Carousel layout positions captured before mode transitions, used by exitManageMode/exitTapMode
    private var carouselCardLayoutTop = 0f
    private var carouselCardCenterX   = 0f
    private var carouselTextLayoutTop = 0f

    /**
     * Created in onViewCreated, once cardWidth is known, because the adapter fixes each item's
     * width to it.
     */
    private lateinit var stackAdapter: CardStackAdapter
    /**
     * Carousel card width in pixels. It is also the reference distance for the scale and fade in
     * applyCardScales and the start scale of the fly-in animations.
     */
    private var cardWidth = 0

    /**
     * Account number of the BML card chosen when the scanner was launched. The result handler
     * reads it once and clears it.
     */
    private var pendingQrCardNumber: String? = null
    /**
     * The launcher is registered as a field so it exists before the fragment starts. Results
     * arrive through this lambda.
     */
    private val qrLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A cancelled scan, or a result without the qr_content extra, is ignored and leaves
        // pendingQrCardNumber set until the next scan.
        val content = result.data?.getStringExtra("qr_content") ?: return@registerForActivityResult
        val cardNumber = pendingQrCardNumber
        // Cleared before branching so a later scan cannot reuse this card number.
        pendingQrCardNumber = null
        // BML-issued QR — navigate directly to the transfer screen
        val bmlPayTarget = PaymvQrParser.bmlQrPayTarget(content)
        if (bmlPayTarget != null) {
            (requireActivity() as HomeActivity).navigateTo(
                R.id.nav_transfer,
                TransferFragment.newInstanceFromBmlQr(bmlPayTarget, cardNumber)
            )
            return@registerForActivityResult
        }
        // Non-BML codes go through the general parser. A null result, or one without an account
        // number, is reported as invalid.
        val qrData = PaymvQrParser.parse(content)
        if (qrData == null || qrData.accountNumber == null) {
            Toast.makeText(requireContext(), R.string.transfer_qr_invalid, Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        // The notice is shown, yet the transfer screen still opens prefilled. The source is the
        // stored default account rather than the scanned card, and the merchant name falls back to
        // the account number.
        Toast.makeText(requireContext(), R.string.card_qr_paymv_unsupported, Toast.LENGTH_SHORT).show()
        val defaultAccount = store.getDefaultAccountNumber()
        (requireActivity() as HomeActivity).navigateTo(
            R.id.nav_transfer,
            TransferFragment.newInstanceFromQr(
                qrAccountNumber = qrData.accountNumber,
                qrAccountName   = qrData.merchantName ?: qrData.accountNumber,
                qrAmount        = qrData.amount,
                qrPurpose       = qrData.purpose,
                fromAccount     = defaultAccount,
            )
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCardsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Worked example: a 1080 px wide screen gives a peek of 135 px and a card width of 810 px.
        val screenWidth = resources.displayMetrics.widthPixels
        // Peek shows each adjacent card's edge by keeping cards narrower than the screen
        val peekPx = screenWidth / 8
        cardWidth = screenWidth - 2 * peekPx

        stackAdapter = CardStackAdapter(cardWidth)
        binding.rvCards.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.rvCards.adapter = stackAdapter
        // Padding equal to the peek on both sides, with clipToPadding off, lets the first and last
        // cards sit centred while their neighbours draw into the padding.
        binding.rvCards.setPadding(peekPx, 0, peekPx, 0)
        binding.rvCards.clipToPadding = false

        // PagerSnapHelper settles the list on one card per fling. findSnapView below relies on it
        // to name the centred card.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(binding.rvCards)

        binding.rvCards.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scales and fades are recomputed on every scroll frame so they follow the finger
                // smoothly.
                applyCardScales()
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The selected position, dots and card info change only when scrolling comes to
                // rest, using the view the snap helper centred.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lm = recyclerView.layoutManager ?: return
                    val snapView = snapHelper.findSnapView(lm) ?: return
                    val pos = lm.getPosition(snapView)
                    // getPosition returns a negative value for a view no longer bound to an
                    // adapter position. Such a view is skipped here, but the scales are still
                    // refreshed.
                    if (pos >= 0) {
                        currentCardPosition = pos
                        buildDots(cards.size, pos)
                        updateCardInfo(pos)
                    }
                    applyCardScales()
                }
            }
        })

        // Adjust bottom padding for bottom nav bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.contentLayout) { v, insets ->
            val bottomNav = activity?.findViewById<View>(R.id.bottomNavigation)
            // No system-bar inset is added while the bottom navigation is visible. Otherwise the
            // bottom inset is added to a 16 dp base; at density 2.75 and a 48 px inset, the
            // padding is 44 + 48 = 92 px.
            val navHeight = if (bottomNav != null && bottomNav.isVisible) {
                0
            } else {
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            }
            v.setPadding(0, 0, 0, (16 * resources.displayMetrics.density).toInt() + navHeight)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Observe all card sources and rebuild combined list
        viewModel.mibCards.observe(viewLifecycleOwner) {
            // Each observer rebuilds from the current values of both sources, so a change in
            // either one yields the full combined list.
            rebuildCards()
            // Called after the rebuild so an open manage view follows its card to a new index and
            // shows refreshed status, for example after a freeze.
            rebindManagedCardIfNeeded()
        }

        viewModel.accounts.observe(viewLifecycleOwner) {
            rebuildCards()
            rebindManagedCardIfNeeded()
        }

        // Show cached cards from disk immediately
        val cached = CardsCache.load(requireContext())
        if (cached.isNotEmpty()) {
            viewModel.mibCards.value = cached
        } else {
            // Only show loading indicator when there's nothing to display
            binding.loadingView.isVisible = true
        }
        (activity as? HomeActivity)?.triggerRefreshCards()

        binding.btnManageCard.setOnClickListener {
            setManageMode(!isManageMode)
        }

        // Drag-down-to-dismiss on the overlay card. It acts only in manage or tap mode; otherwise
        // it returns false so the touch is handled normally.
        binding.manageCardView.root.setOnTouchListener { _, event ->
            if (!isManageMode && !isTapMode) return@setOnTouchListener false
            val cardRoot = binding.manageCardView.root
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Running enter or exit animations are cancelled so the drag starts from the
                    // card's current transform. Returning true claims the gesture, so MOVE and UP
                    // events follow.
                    cardRoot.animate().cancel()
                    binding.tvSelectedCardType.animate().cancel()
                    swipeDragStartRawY = event.rawY
                    swipeIsDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Upward movement is clamped to zero. Dragging starts only past 12 px, and
                    // once started it continues even if the finger moves back inside that range.
                    val dragDown = (event.rawY - swipeDragStartRawY).coerceAtLeast(0f)
                    if (dragDown > 12f || swipeIsDragging) {
                        swipeIsDragging = true
                        cardRoot.translationY = dragDown
                        binding.tvSelectedCardType.translationY = dragDown * 0.6f
                        // Worked example: with a content height of 2000 px, the divisor is 5000,
                        // so a 300 px drag gives 0.06 and a scale of 0.94. The shrink caps at
                        // 0.12, reached at 600 px.
                        val scale = (1f - (dragDown / (binding.contentLayout.height * 2.5f)).coerceIn(0f, 0.12f))
                        cardRoot.scaleX = scale
                        cardRoot.scaleY = scale
                        true
                    } else false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A touch that never became a drag is not consumed, so a plain tap passes
                    // through.
                    if (!swipeIsDragging) return@setOnTouchListener false
                    val dragDown = (event.rawY - swipeDragStartRawY).coerceAtLeast(0f)
                    swipeIsDragging = false
                    // Past 130 px the active mode closes, with tap mode checked first. A shorter
                    // drag springs back over 280 ms.
                    if (dragDown > 130f) {
                        if (isTapMode) setTapMode(false) else setManageMode(false)
                    } else {
                        cardRoot.animate()
                            .translationY(0f).scaleX(1f).scaleY(1f)
                            .setDuration(280).setInterpolator(DecelerateInterpolator()).start()
                        binding.tvSelectedCardType.animate()
                            .translationY(0f)
                            .setDuration(280).setInterpolator(DecelerateInterpolator()).start()
                    }
                    true
                }
                else -> false
            }
        }

        binding.btnScanToPay.setOnClickListener {
            // Pay buttons act on the card at currentCardPosition and do nothing when the list is
            // empty.
            val item = cards.getOrNull(currentCardPosition) ?: return@setOnClickListener
            if (item is CardItem.Mib) {
                Toast.makeText(requireContext(), R.string.mib_qr_nfc_not_supported, Toast.LENGTH_SHORT).show()
            } else {
                // Any non-Mib item is treated as Bml. Its account number is remembered for the
                // scan result handler.
                pendingQrCardNumber = (item as CardItem.Bml).account.accountNumber
                qrLauncher.launch(Intent(requireContext(), QrScannerActivity::class.java))
            }
        }

        // The initial state depends only on whether the device has an NFC adapter. updateCardInfo
        // later also disables the button for inactive BML cards.
        binding.btnTapToPay.isEnabled = NfcAdapter.getDefaultAdapter(requireContext()) != null
        binding.btnTapToPay.setOnClickListener {
            val item = cards.getOrNull(currentCardPosition) ?: return@setOnClickListener
            if (item is CardItem.Mib) {
                Toast.makeText(requireContext(), R.string.mib_qr_nfc_not_supported, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            item as CardItem.Bml
            // Tap mode is entered only from inside NfcPaymentUtil.checkAndProceed's block.
            NfcPaymentUtil.checkAndProceed(requireContext()) {
                // When the biometrics_transfer_confirm preference is on, tap mode waits for a
                // biometric prompt. Otherwise it opens at once.
                val bioOn = requireContext()
                    .getSharedPreferences("prefs", Context.MODE_PRIVATE)
                    .getBoolean("biometrics_transfer_confirm", false)
                if (bioOn) showBiometricPromptForTap(item) else setTapMode(true, item)
            }
        }

        // One shared listener for the change-PIN and block buttons, both of which only show a
        // work-in-progress message.
        val wip = View.OnClickListener {
            Toast.makeText(requireContext(), R.string.work_in_progress, Toast.LENGTH_SHORT).show()
        }

        binding.btnChangePin.setOnClickListener(wip)
        binding.btnFreeze.setOnClickListener {
            // The freeze dialog is chosen by card type. With no card at the current index, nothing
            // happens.
            when (val item = cards.getOrNull(currentCardPosition)) {
                is CardItem.Bml -> confirmBmlFreezeToggle(item)
                is CardItem.Mib -> confirmMibFreezeToggle(item)
                null -> { /* no card selected */ }
            }
        }
        binding.btnBlock.setOnClickListener(wip)
    }

    /**
     * Ignored while another freeze call is running. The direction comes from the current status:
     * CHST20 leads to unfreeze, and any other code leads to freeze.
     */
    private fun confirmMibFreezeToggle(item: CardItem.Mib) {
        if (freezeInFlight) return
        val currentlyFrozen = isMibCardFrozen(item.card.cardStatus)
        val titleRes = if (currentlyFrozen) R.string.card_unfreeze_confirm_title else R.string.card_freeze_confirm_title
        val messageRes = if (currentlyFrozen) R.string.card_unfreeze_confirm_message else R.string.card_freeze_confirm_message
        val actionRes = if (currentlyFrozen) R.string.card_action_unfreeze else R.string.card_action_freeze

        val context = requireContext()
        val density = resources.displayMetrics.density
        // The comment field is built in code with 16 dp side padding and 8 dp top padding. The
        // text is trimmed when confirmed, and empty input becomes an empty string.
        val commentInputLayout = TextInputLayout(context).apply {
            hint = getString(R.string.card_freeze_comments_hint)
            val pad = (16 * density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }
        val commentEditText = TextInputEditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            maxLines = 3
        }
        commentInputLayout.addView(commentEditText)

        MaterialAlertDialogBuilder(context)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setView(commentInputLayout)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(actionRes) { _, _ ->
                val comments = commentEditText.text?.toString()?.trim().orEmpty()
                performMibFreezeToggle(item, !currentlyFrozen, comments)
            }
            .show()
    }

    /**
     * The card's loginTag, minus its mib_ prefix, keys both app.mibSessions and
     * app.mibProfilesMap; for example "mib_abc" becomes "abc". Without a session the method stops
     * before the in-flight flag is set.
     */
    private fun performMibFreezeToggle(item: CardItem.Mib, freeze: Boolean, comments: String) {
        val app = requireActivity().application as BasedBankApp
        val actionValue = if (freeze) "freeze" else "unfreeze"
        val successRes = if (freeze) R.string.card_freeze_success else R.string.card_unfreeze_success
        val loginId = item.card.loginTag.removePrefix("mib_")
        val session = app.mibSessions[loginId]
        if (session == null) {
            Toast.makeText(requireContext(), R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // The profile is matched by profileId first, then by customerId. If neither matches it
        // stays null and is passed on as is.
        val profiles = app.mibProfilesMap[loginId].orEmpty()
        val profile = profiles.firstOrNull { it.profileId == item.card.profileId }
            ?: profiles.firstOrNull { it.customerId == item.card.customerId }

        // The in-flight flag and the disabled button keep a second confirm from starting a
        // parallel request. Both are reset once the result arrives.
        freezeInFlight = true
        binding.btnFreeze.isEnabled = false
        (activity as? HomeActivity)?.setRefreshing(true)

        viewLifecycleOwner.lifecycleScope.launch {
            // The call runs on the IO dispatcher. runCatching folds a thrown exception and a
            // failed Result from getOrThrow into one Result.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    setMibFreezeResult(app, profile, loginId, session, item, actionValue, comments).getOrThrow()
                }
            }
            freezeInFlight = false
            // If the view is gone by the time the result arrives, only the activity's refresh
            // indicator is reset. No views are touched.
            if (!isAdded || _binding == null) {
                (activity as? HomeActivity)?.setRefreshing(false)
                return@launch
            }
            binding.btnFreeze.isEnabled = true
            (activity as? HomeActivity)?.setRefreshing(false)

            // Success requires response.success to be true. The failure message prefers a
            // non-blank server message, then the exception's message, then a generic string.
            val response = result.getOrNull()
            if (response?.success == true) {
                Toast.makeText(requireContext(), successRes, Toast.LENGTH_SHORT).show()
                (activity as? HomeActivity)?.triggerRefreshCards()
            } else {
                val message = response?.message?.takeIf { it.isNotBlank() }
                    ?: result.exceptionOrNull()?.message
                    ?: getString(R.string.card_freeze_failed)
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A BML card counts as frozen when its statusDesc is "Block Plastic". Unlike the MIB flow,
     * this dialog has no comments field.
     */
    private fun confirmBmlFreezeToggle(item: CardItem.Bml) {
        if (freezeInFlight) return
        val currentlyFrozen = isBmlFrozen(item.account.statusDesc)
        val titleRes   = if (currentlyFrozen) R.string.card_unfreeze_confirm_title   else R.string.card_freeze_confirm_title
        val messageRes = if (currentlyFrozen) R.string.card_unfreeze_confirm_message  else R.string.card_freeze_confirm_message
        val actionRes  = if (currentlyFrozen) R.string.card_action_unfreeze           else R.string.card_action_freeze

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(actionRes) { _, _ ->
                performBmlFreezeToggle(item, !currentlyFrozen)
            }
            .show()
    }

    /**
     * Only the action string and the success message are chosen here. The request and its result
     * handling run in the performBmlFreezeToggle extension.
     */
    private fun performBmlFreezeToggle(item: CardItem.Bml, freeze: Boolean) {
        val app = requireActivity().application as BasedBankApp
        val actionValue  = if (freeze) "freeze" else "unfreeze"
        val successRes   = if (freeze) R.string.card_freeze_success else R.string.card_unfreeze_success

        // As for MIB cards, the flag and the disabled button block repeated toggles. Resetting
        // them is left to the performBmlFreezeToggle extension.
        freezeInFlight = true
        binding.btnFreeze.isEnabled = false
        (activity as? HomeActivity)?.setRefreshing(true)

        // Launched in the view lifecycle scope, so the work is cancelled if the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            performBmlFreezeToggle(app, item, successRes, actionValue)
        }
    }

    private fun setManageMode(enabled: Boolean) {
        // Leaving manage mode clears the key, so later data updates do not rebind a closed
        // overlay.
        isManageMode = enabled
        if (!enabled) managedCardKey = null
        requireActivity().setTitle(
            if (enabled) R.string.card_manage else R.string.nav_pay_with_card
        )
        if (enabled) enterManageMode() else exitManageMode()
    }

    /**
     * Card items are recreated on every rebuild, so this stable text key identifies a card across
     * rebuilds; for example "bml:7701" or "mib:c9".
     */
    private fun cardItemKey(item: CardItem): String = when (item) {
        is CardItem.Bml -> "bml:${item.account.accountNumber}"
        is CardItem.Mib -> "mib:${item.card.cardId}"
    }

    /**
     * Fills the overlay card the same way the carousel holder does, then sets the freeze button
     * label and PIN/block availability from the card's status.
     */
    private fun bindManageCardData(item: CardItem) {
        val mc = binding.manageCardView
        when (item) {
            is CardItem.Mib -> {
                mc.tvCardOwner.text = item.card.cardHolderName
                mc.tvCardNumber.text = formatMasked(item.card.maskedCardNumber)
                val assetPath = cardImageAsset(item.card)
                if (assetPath != null) loadCardImage(mc.ivCardImage, assetPath)
                else mc.ivCardImage.setImageDrawable(null)
                bindCardStatus(mc.tvCardStatus, mibCardStatusLabel(item.card.cardStatus))
                mc.root.alpha = if (isMibCardActive(item.card.cardStatus)) 1.0f else 0.45f
            }
            is CardItem.Bml -> {
                mc.tvCardOwner.text = item.account.accountBriefName
                mc.tvCardNumber.text = formatMasked(item.account.accountNumber)
                loadCardImage(mc.ivCardImage, BmlCardParser.cardImageAsset(item.account))
                val statusLabel = if (!item.account.statusDesc.equals("Active", ignoreCase = true)) item.account.statusDesc else null
                bindCardStatus(mc.tvCardStatus, statusLabel)
                mc.root.alpha = if (item.account.statusDesc.equals("Active", ignoreCase = true)) 1.0f else 0.45f
            }
        }

        val currentlyFrozen = when (item) {
            is CardItem.Bml -> isBmlFrozen(item.account.statusDesc)
            is CardItem.Mib -> isMibCardFrozen(item.card.cardStatus)
        }
        binding.btnFreeze.setText(
            if (currentlyFrozen) R.string.card_action_unfreeze else R.string.card_action_freeze
        )

        // Frozen MIB cards cannot change PIN or be blocked
        val cardLocked = item is CardItem.Mib && isMibCardFrozen(item.card.cardStatus)
        binding.btnChangePin.isEnabled = !cardLocked
        binding.btnBlock.isEnabled = !cardLocked
    }

    /**
     * Only acts in manage mode with a remembered key. If the card has vanished from the list, the
     * overlay keeps showing the old data.
     */
    private fun rebindManagedCardIfNeeded() {
        if (!isManageMode) return
        val key = managedCardKey ?: return
        val newIndex = cards.indexOfFirst { cardItemKey(it) == key }
        if (newIndex < 0) return
        if (newIndex != currentCardPosition) {
            currentCardPosition = newIndex
            // The carousel is scrolled too, so the exit animation flies the card back to its new
            // slot.
            binding.rvCards.scrollToPosition(newIndex)
        }
        bindManageCardData(cards[newIndex])
    }

    /**
     * Case-insensitive comparison. Kotlin's nullable equals returns false for a null statusDesc,
     * so such a card counts as not frozen.
     */
    private fun isBmlFrozen(statusDesc: String?): Boolean =
        statusDesc.equals("Block Plastic", ignoreCase = true)

    private fun enterManageMode() {
        // With no card at the current index, manage mode sets its flag and title but shows
        // nothing.
        val item = cards.getOrNull(currentCardPosition) ?: return
        managedCardKey = cardItemKey(item)
        bindManageCardData(item)

        // Capture carousel card position BEFORE hiding the RecyclerView
        val contentLoc = IntArray(2)
        binding.contentLayout.getLocationOnScreen(contentLoc)
        val lm = binding.rvCards.layoutManager as? LinearLayoutManager
        // findViewByPosition returns null when the card is not laid out. The fallback then starts
        // the flight from the content layout's top-left corner.
        val carouselView = lm?.findViewByPosition(currentCardPosition)
        val cardLoc = IntArray(2)
        if (carouselView != null) {
            carouselView.getLocationOnScreen(cardLoc)
        } else {
            // Fallback: use contentLayout's origin
            cardLoc[0] = contentLoc[0]
            cardLoc[1] = contentLoc[1]
        }
        // Positions are relative to contentLayout. For example, a card at screen y 600 with the
        // content at y 200 gives a layout top of 400.
        val cardLayoutTop = (cardLoc[1] - contentLoc[1]).toFloat()
        val cardCenterX   = (cardLoc[0] - contentLoc[0]) + cardWidth / 2f
        // Also capture the carousel text "Gold Card" position to fly it from the right place
        val textLoc = IntArray(2)
        binding.tvSelectedCardType.getLocationOnScreen(textLoc)
        val textLayoutTop = (textLoc[1] - contentLoc[1]).toFloat()

        // Static elements: hidden instantly; animated elements fly in from the carousel position
        binding.btnManageCard.isGone = true
        binding.topSpacer.isGone = true
        binding.rvCards.isGone = true
        binding.pageIndicator.isGone = true
        binding.llPayButtons.isGone = true
        binding.llManageButtons.isVisible = true
        binding.llDefaultCardRow.isVisible = true
        binding.llHideDashboardRow.isVisible = true
        binding.manageCardView.root.isVisible = true

        val isBml = item is CardItem.Bml
        // The listener is removed before setting isChecked, so this programmatic change does not
        // write to the store. It is reattached afterwards.
        binding.switchDefaultCard.setOnCheckedChangeListener(null)
        // Only a BML card whose account number matches the stored default shows as checked.
        binding.switchDefaultCard.isChecked = isBml && store.getDefaultCardAccountNumber() == (item as CardItem.Bml).account.accountNumber
        binding.switchDefaultCard.setOnCheckedChangeListener { _, isChecked ->
            if (item is CardItem.Mib) {
                // Revert and inform — listener will re-attach
                binding.switchDefaultCard.setOnCheckedChangeListener(null)
                binding.switchDefaultCard.isChecked = false
                // After reverting a MIB toggle, the replacement listener calls
                // handleDefaultCardToggle directly. That method returns early when the current
                // card is not BML.
                binding.switchDefaultCard.setOnCheckedChangeListener { _, ic -> handleDefaultCardToggle(ic) }
                Toast.makeText(requireContext(), R.string.mib_qr_nfc_not_supported, Toast.LENGTH_SHORT).show()
            } else {
                handleDefaultCardToggle(isChecked)
            }
        }

        // Hide from Dashboard
        val cardNumber = (item as? CardItem.Bml)?.account?.accountNumber
            ?: (item as? CardItem.Mib)?.card?.maskedCardNumber
        // Hidden-from-dashboard entries are keyed by account number for BML cards and by masked
        // card number for MIB cards.
        binding.switchHideFromDashboard.setOnCheckedChangeListener(null)
        binding.switchHideFromDashboard.isChecked = cardNumber != null && store.getHiddenDashboardCardNumbers().contains(cardNumber)
        binding.switchHideFromDashboard.setOnCheckedChangeListener { _, isChecked ->
            cardNumber?.let { store.setCardHiddenFromDashboard(it, isChecked) }
        }

        // Inactive BML cards cannot serve as default and must be hidden from dashboard
        val isInactiveBml = isBml && !(item as CardItem.Bml).account.statusDesc.equals("Active", ignoreCase = true)
        binding.switchDefaultCard.isEnabled = !isInactiveBml
        if (isInactiveBml) {
            binding.switchHideFromDashboard.setOnCheckedChangeListener(null)
            binding.switchHideFromDashboard.isChecked = true
            binding.switchHideFromDashboard.isEnabled = false
        } else {
            binding.switchHideFromDashboard.isEnabled = true
        }

        // On the next layout pass, card and text are at their final positions — animate them from
        // the carousel position (captured above) to their natural resting place.
        binding.contentLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The listener removes itself first so it runs for this one layout pass only.
                v.removeOnLayoutChangeListener(this)

                // Card: currently at its final natural position — measure it and animate from carousel
                val cardRoot = binding.manageCardView.root
                val finalLoc = IntArray(2)
                cardRoot.getLocationOnScreen(finalLoc)
                val finalTopRaw     = (finalLoc[1] - contentLoc[1]).toFloat()
                val finalCenterXRaw = (finalLoc[0] - contentLoc[0]) + cardRoot.width / 2f
                // Worked example: a carousel card 810 px wide and an overlay 1000 px wide give a
                // start scale of 0.81, so the overlay begins at the carousel card's size.
                val startScale  = if (cardRoot.width > 0) cardWidth.toFloat() / cardRoot.width else 1f
                val startTransX = cardCenterX - finalCenterXRaw
                val startTransY = cardLayoutTop - finalTopRaw

                // Snapshot the carousel layout positions for the way back
                carouselCardLayoutTop = cardLayoutTop
                carouselCardCenterX   = cardCenterX
                carouselTextLayoutTop = textLayoutTop

                // Card type text: measured at its new position
                val newTextLoc = IntArray(2)
                binding.tvSelectedCardType.getLocationOnScreen(newTextLoc)
                val newTextTopRaw = (newTextLoc[1] - contentLoc[1]).toFloat()

                // Pivoting on the top centre keeps the top edge at the translated position while
                // scaling, which matches how the layout tops were measured.
                cardRoot.pivotX = cardRoot.width / 2f
                cardRoot.pivotY = 0f
                cardRoot.scaleX = startScale
                cardRoot.scaleY = startScale
                cardRoot.translationX = startTransX
                cardRoot.translationY = startTransY
                cardRoot.animate()
                    .scaleX(1f).scaleY(1f)
                    .translationX(0f).translationY(0f)
                    .setDuration(380)
                    .setInterpolator(DecelerateInterpolator())
                    .start()

                // Card type text (e.g. "Gold Card"): animate from carousel position to its new position
                binding.tvSelectedCardType.translationY = textLayoutTop - newTextTopRaw
                // The text starts at its old carousel height and eases to its new place over the
                // same 380 ms as the card.
                binding.tvSelectedCardType.animate()
                    .translationY(0f)
                    .setDuration(380)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        })
    }

    /**
     * Stores or clears the default account. The rebuild then moves the default card to index 0.
     */
    private fun handleDefaultCardToggle(isChecked: Boolean) {
        val bml = cards.getOrNull(currentCardPosition) as? CardItem.Bml ?: return
        store.setDefaultCardAccountNumber(if (isChecked) bml.account.accountNumber else null)
        rebuildCards()
    }

    /**
     * Cancels any running animation, recovers the overlay's untranslated layout position, and
     * animates it to the carousel slot saved on entry.
     */
    private fun exitManageMode() {
        binding.manageCardView.root.animate().cancel()
        binding.tvSelectedCardType.animate().cancel()
        val cardRoot = binding.manageCardView.root

        // Measure current animated position (after animation, translation is non-zero)
        val rootLoc = IntArray(2)
        binding.contentLayout.getLocationOnScreen(rootLoc)
        val cardLoc = IntArray(2)
        cardRoot.getLocationOnScreen(cardLoc)

        val textLoc = IntArray(2)
        binding.tvSelectedCardType.getLocationOnScreen(textLoc)
        // Translation is subtracted to get the layout position. For example, a text at screen y
        // 900 with the root at 200 and a translationY of 50 gives 650.
        val curTextLocalTop = textLoc[1] - rootLoc[1] - binding.tvSelectedCardType.translationY

        val startScale = if (cardRoot.width > 0) cardWidth.toFloat() / cardRoot.width else 1f
        // We want translationX so that the final center == carouselCardCenterX
        val curCardCenterRel = cardLoc[0] - rootLoc[0] - cardRoot.translationX + cardRoot.width / 2f
        // Worked example: a saved centre of 540 and a current layout centre of 500 give a
        // translationX of 40.
        val finalTransX = carouselCardCenterX - curCardCenterRel
        val curCardTopRel = cardLoc[1] - rootLoc[1] - cardRoot.translationY
        val finalTransY = carouselCardLayoutTop - curCardTopRel
        val finalTextTransY = carouselTextLayoutTop - curTextLocalTop

        cardRoot.pivotX = cardRoot.width / 2f
        cardRoot.pivotY = 0f
        cardRoot.animate()
            .scaleX(startScale).scaleY(startScale)
            .translationX(finalTransX)
            .translationY(finalTransY)
            .setDuration(320)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // The end action resets the transforms so the next entry starts clean. The
                // carousel reappears only here, after the flight.
                cardRoot.scaleX = 1f; cardRoot.scaleY = 1f
                cardRoot.translationX = 0f; cardRoot.translationY = 0f
                // Restore the carousel only after the card has flown back
                cardRoot.isGone = true
                binding.tvSelectedCardType.translationY = 0f
                binding.btnManageCard.isVisible = true
                binding.topSpacer.isVisible = true
                binding.rvCards.isVisible = true
                binding.llPayButtons.isVisible = true
                binding.llManageButtons.isGone = true
                binding.llDefaultCardRow.isGone = true
                binding.llHideDashboardRow.isGone = true
                // Switch listeners are dropped so a later rebind of these switches does not write
                // to the store.
                binding.switchDefaultCard.setOnCheckedChangeListener(null)
                binding.switchHideFromDashboard.setOnCheckedChangeListener(null)
                // This works because setManageMode cleared isManageMode before calling here.
                // buildDots also shows the page indicator again when there is more than one card.
                buildDots(cards.size, currentCardPosition)
            }
            .start()
        binding.tvSelectedCardType.animate()
            .translationY(finalTextTransY)
            .setDuration(320)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                binding.tvSelectedCardType.translationY = 0f
            }
            .start()
    }

    /**
     * Enabling requires an item; a null item with enabled set to true throws at the non-null
     * assertion.
     */
    internal fun setTapMode(enabled: Boolean, item: CardItem.Bml? = null) {
        isTapMode = enabled
        requireActivity().setTitle(
            if (enabled) R.string.card_pay_nfc else R.string.nav_pay_with_card
        )
        if (enabled) enterTapMode(item!!) else exitTapMode()
    }

    /**
     * Without usable strong biometrics, tap mode opens directly. On success it opens; errors and
     * cancellation leave the user on the carousel.
     */
    private fun showBiometricPromptForTap(item: CardItem.Bml) {
        val bm = BiometricManager.from(requireContext())
        if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            setTapMode(true, item)
            return
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                setTapMode(true, item)
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        }
        // The main executor delivers the callback on the main thread, where setTapMode touches
        // views.
        BiometricPrompt(this, ContextCompat.getMainExecutor(requireContext()), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.card_pay_nfc))
                .setSubtitle(item.account.accountBriefName)
                .setNegativeButtonText(getString(R.string.cancel))
                .build()
        )
    }

    /**
     * Binds the overlay directly rather than through bindManageCardData, so the freeze, PIN and
     * block buttons are not updated. The carousel position is saved right away, before the views
     * are hidden.
     */
    private fun enterTapMode(item: CardItem.Bml) {
        val mc = binding.manageCardView
        mc.tvCardOwner.text = item.account.accountBriefName
        mc.tvCardNumber.text = formatMasked(item.account.accountNumber)
        loadCardImage(mc.ivCardImage, BmlCardParser.cardImageAsset(item.account))
        val isActive = item.account.statusDesc.equals("Active", ignoreCase = true)
        bindCardStatus(mc.tvCardStatus, if (isActive) null else item.account.statusDesc)
        mc.root.alpha = if (isActive) 1.0f else 0.45f

        val contentLoc = IntArray(2)
        binding.contentLayout.getLocationOnScreen(contentLoc)
        val lm = binding.rvCards.layoutManager as? LinearLayoutManager
        val carouselView = lm?.findViewByPosition(currentCardPosition)
        val cardLoc = IntArray(2)
        // getLocationOnScreen returns Unit, so the elvis branch runs only when carouselView is
        // null.
        carouselView?.getLocationOnScreen(cardLoc) ?: run { cardLoc[0] = contentLoc[0]; cardLoc[1] = contentLoc[1] }

        val cardLayoutTop = (cardLoc[1] - contentLoc[1]).toFloat()
        val cardCenterX   = (cardLoc[0] - contentLoc[0]) + cardWidth / 2f
        val textLoc = IntArray(2)
        binding.tvSelectedCardType.getLocationOnScreen(textLoc)
        val textLayoutTop = (textLoc[1] - contentLoc[1]).toFloat()
        carouselCardLayoutTop = cardLayoutTop
        carouselCardCenterX   = cardCenterX
        carouselTextLayoutTop = textLayoutTop

        binding.btnManageCard.isGone = true
        binding.topSpacer.isGone = true
        binding.rvCards.isGone = true
        binding.pageIndicator.isGone = true
        binding.divider.isGone = true
        binding.llPayButtons.isGone = true
        binding.llManageButtons.isGone = true
        binding.llDefaultCardRow.isGone = true
        binding.manageCardView.root.isVisible = true
        binding.flTapMode.isVisible = true
        // Any views left from an earlier tap session are cleared before the new layout is built.
        binding.flTapMode.removeAllViews()

        val anim = NfcTapAnimationView(requireContext())
        tapAnimView = anim
        val density = resources.displayMetrics.density
        // The cancel button is inflated without a parent; its layout params are supplied when it
        // is added to the footer.
        val cancelBtn = layoutInflater.inflate(R.layout.view_cancel_button, null, false) as MaterialButton
        cancelBtn.setOnClickListener { setTapMode(false) }
        val hairlineColor = MaterialColors.getColor(requireContext(), com.google.android.material.R.attr.colorOutlineVariant, 0xFFCCCCCC.toInt())
        val diveline = View(requireContext()).also { dv ->
            dv.setBackgroundColor(hairlineColor)
            val sideInset = (24 * density).toInt()
            // The divider line is one density unit tall, at least 1 px; at density 2.75 that is 2
            // px.
            dv.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, density.toInt().coerceAtLeast(1)).also {
                it.marginStart = sideInset; it.marginEnd = sideInset
                it.bottomMargin = (4 * density).toInt()
            }
        }
        val footer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (24 * density).toInt())
            // The footer uses the same bottom-inset rule as the content layout, on top of a 24 dp
            // base.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bottomNav = activity?.findViewById<View>(R.id.bottomNavigation)
                val navHeight = if (bottomNav != null && bottomNav.isVisible) {
                    0
                } else {
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                }
                v.updatePadding(bottom = navHeight + (24 * density).toInt())
                insets
            }
            addView(cancelBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Weights 1 and 3 give the blank spacer a quarter and the animation three quarters of the
        // height left after the divider and footer.
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(View(requireContext()).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) })
            anim.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3f)
            addView(anim)
            addView(diveline)
            footer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(footer)
        }
        binding.flTapMode.addView(container)

        // The same one-shot fly-in as manage mode, measured after the tap layout has been laid
        // out.
        binding.contentLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                val cardRoot = binding.manageCardView.root
                val finalLoc = IntArray(2); cardRoot.getLocationOnScreen(finalLoc)
                val finalTop = (finalLoc[1] - contentLoc[1]).toFloat()
                val finalCX  = (finalLoc[0] - contentLoc[0]) + cardRoot.width / 2f
                cardRoot.pivotX = cardRoot.width / 2f; cardRoot.pivotY = 0f
                cardRoot.scaleX = if (cardRoot.width > 0) cardWidth.toFloat() / cardRoot.width else 1f
                cardRoot.scaleY = cardRoot.scaleX
                cardRoot.translationX = cardCenterX - finalCX
                cardRoot.translationY = cardLayoutTop - finalTop
                cardRoot.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                    .setDuration(380).setInterpolator(DecelerateInterpolator()).start()
                val nt = IntArray(2); binding.tvSelectedCardType.getLocationOnScreen(nt)
                binding.tvSelectedCardType.translationY = textLayoutTop - (nt[1] - contentLoc[1])
                binding.tvSelectedCardType.animate().translationY(0f)
                    .setDuration(380).setInterpolator(DecelerateInterpolator()).start()
            }
        })

        // The token fetch starts only after the tap UI is in place.
        fetchAndArmToken(item)
    }

    private fun exitTapMode() {
        // The animator is stopped and the token and callback are cleared before the exit
        // animation, so no payment can complete while the card flies back.
        tapAnimView?.stopAnimation()
        tapAnimView = null
        BmlHostCardEmulatorService.clearToken()
        BmlHostCardEmulatorService.setOnTransactionComplete(null)

        binding.manageCardView.root.animate().cancel()
        binding.tvSelectedCardType.animate().cancel()
        val cardRoot = binding.manageCardView.root
        val rootLoc = IntArray(2); binding.contentLayout.getLocationOnScreen(rootLoc)
        val cardLoc = IntArray(2); cardRoot.getLocationOnScreen(cardLoc)
        // The current layout position is recovered by subtracting translation, as in
        // exitManageMode.
        val curLocalTop     = cardLoc[1] - rootLoc[1] - cardRoot.translationY
        val curCardCenterX  = cardLoc[0] - rootLoc[0] - cardRoot.translationX + cardRoot.width / 2f
        val textLoc = IntArray(2); binding.tvSelectedCardType.getLocationOnScreen(textLoc)
        val curTextTop = textLoc[1] - rootLoc[1] - binding.tvSelectedCardType.translationY
        cardRoot.pivotX = cardRoot.width / 2f; cardRoot.pivotY = 0f
        cardRoot.animate()
            .scaleX(if (cardRoot.width > 0) cardWidth.toFloat() / cardRoot.width else 1f)
            .scaleY(if (cardRoot.width > 0) cardWidth.toFloat() / cardRoot.width else 1f)
            .translationX(carouselCardCenterX - curCardCenterX)
            .translationY(carouselCardLayoutTop - curLocalTop)
            .setDuration(320).setInterpolator(AccelerateInterpolator())
            .withEndAction {
                cardRoot.scaleX = 1f; cardRoot.scaleY = 1f
                cardRoot.translationX = 0f; cardRoot.translationY = 0f; cardRoot.isGone = true
                binding.tvSelectedCardType.translationY = 0f
                // The generated tap UI is removed only once the flight has finished.
                binding.flTapMode.isGone = true; binding.flTapMode.removeAllViews()
                binding.btnManageCard.isVisible = true; binding.topSpacer.isVisible = true
                binding.rvCards.isVisible = true; binding.divider.isVisible = true
                binding.llPayButtons.isVisible = true
                buildDots(cards.size, currentCardPosition)
            }.start()
        binding.tvSelectedCardType.animate().translationY(carouselTextLayoutTop - curTextTop)
            .setDuration(320).setInterpolator(AccelerateInterpolator())
            .withEndAction { binding.tvSelectedCardType.translationY = 0f }.start()
    }

    private fun fetchAndArmToken(item: CardItem.Bml) {
        val app = requireActivity().application as BasedBankApp
        // Delegates to the overload that takes the app. It runs in the view lifecycle scope, so it
        // is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch { fetchAndArmToken(item, app) }
    }

    private fun rebuildCards() {
        // The selected card is captured before the list is replaced, so its position can be
        // restored afterwards.
        val currentItem = cards.getOrNull(currentCardPosition)

        val defaultCardNumber = store.getDefaultCardAccountNumber()
        val allMib = (viewModel.mibCards.value.orEmpty()).map { CardItem.Mib(it) }
        // Only accounts with one of the three BML card profile types are shown as cards.
        val bmlCardAccounts = viewModel.accounts.value.orEmpty()
            .filter { it.profileType in listOf("BML_PREPAID", "BML_CREDIT", "BML_DEBIT") }
        val allBml = bmlCardAccounts.map { CardItem.Bml(it) }

        // Active cards of all types first, inactive cards of all types last.
        // Within each group: by login rank.
        val activeBml   = allBml.filter { it.account.statusDesc.equals("Active", ignoreCase = true) }
        val inactiveBml = allBml.filter { !it.account.statusDesc.equals("Active", ignoreCase = true) }
        val activeMib   = allMib.filter { isMibCardActive(it.card.cardStatus) }
        val inactiveMib = allMib.filter { !isMibCardActive(it.card.cardStatus) }
        val rank = store.loginRank()
        var newList: List<CardItem> = sortCardsByRank(activeBml + activeMib, rank) +
                                     sortCardsByRank(inactiveBml + inactiveMib, rank)

        // If a default card is set, move it to index 0
        if (defaultCardNumber != null) {
            // Only a BML card can be the default. It is moved to the front, and the rest are
            // filtered by reference so that exact item is not duplicated.
            val defaultItem = newList.filterIsInstance<CardItem.Bml>()
                .firstOrNull { it.account.accountNumber == defaultCardNumber }
            if (defaultItem != null) {
                newList = listOf(defaultItem) + newList.filter { it !== defaultItem }
            }
        }

        cards = newList

        // Preserve current position by identity
        if (currentItem != null) {
            // indexOf matches with CardItem's equals. When the card moved, the carousel scrolls so
            // it stays selected.
            val newIndex = newList.indexOf(currentItem)
            if (newIndex >= 0 && newIndex != currentCardPosition) {
                currentCardPosition = newIndex
                binding.rvCards.scrollToPosition(newIndex)
            }
        }

        // The adapter replaces its whole list and rebinds every item.
        stackAdapter.update(cards)
        binding.loadingView.isGone = true

        val empty = cards.isEmpty()
        binding.emptyView.isVisible = empty
        // An empty list shows the empty view and hides the content, including any open mode.
        binding.contentLayout.isVisible = !empty

        if (!empty) {
            buildDots(cards.size, currentCardPosition)
            updateCardInfo(currentCardPosition)
        }
        // Runs once, when a matching BML card exists. If the requested account is not yet loaded,
        // nothing happens and a later rebuild retries.
        if (!autoTapModeTriggered) {
            val args = arguments
            if (args != null && args.getBoolean(ARG_AUTO_TAP_MODE, false)) {
                val accountNumber = args.getString(ARG_AUTO_TAP_ACCOUNT)
                val targetCard = cards.filterIsInstance<CardItem.Bml>()
                    .let { if (accountNumber != null) it.firstOrNull { b -> b.account.accountNumber == accountNumber } else it.firstOrNull() }
                if (targetCard != null) {
                    // The flag is set before checkAndProceed so that a rebuild while a prompt is
                    // open does not trigger tap mode a second time.
                    autoTapModeTriggered = true
                    val pos = cards.indexOf(targetCard)
                    if (pos >= 0) {
                        currentCardPosition = pos
                        binding.rvCards.scrollToPosition(pos)
                    }
                    NfcPaymentUtil.checkAndProceed(requireContext()) {
                        val bioOn = requireContext()
                            .getSharedPreferences("prefs", Context.MODE_PRIVATE)
                            .getBoolean("biometrics_transfer_confirm", false)
                        if (bioOn) showBiometricPromptForTap(targetCard) else setTapMode(true, targetCard)
                    }
                }
            }
        }
    }

    private fun applyCardScales() {
        val lm = binding.rvCards.layoutManager as? LinearLayoutManager ?: return
        val padding = binding.rvCards.paddingStart
        // Centre of the padded viewport; for example a 1080 px wide list with 135 px padding on
        // each side gives 540.
        val centerX = padding + (binding.rvCards.width - padding - binding.rvCards.paddingEnd) / 2f
        val firstVisible = lm.findFirstVisibleItemPosition()
        val lastVisible = lm.findLastVisibleItemPosition()
        if (firstVisible < 0) return
        for (i in firstVisible..lastVisible) {
            val v = lm.findViewByPosition(i) ?: continue
            val cardCenter = (v.left + v.right) / 2f
            val distance = kotlin.math.abs(cardCenter - centerX)
            // A card one card-width away from the center is fully scaled down (0.82) and faded.
            val fraction = (distance / cardWidth).coerceIn(0f, 1f)
            // Worked example: a distance of 405 px with cardWidth 810 gives a fraction of 0.5, a
            // scale of 0.91 and a fade factor of 0.8. An inactive card then ends at 0.45 × 0.8 =
            // 0.36.
            val scale = 1f - fraction * 0.18f
            v.scaleX = scale
            v.scaleY = scale
            // The fade keeps an inactive card's dimming, as bind sets it.
            v.alpha = (1f - fraction * 0.4f) * (cards.getOrNull(i)?.let(::cardStatusAlpha) ?: 1f)
        }
    }

    private fun buildDots(count: Int, selected: Int) {
        // Skipped while a mode is open. Both exit paths call this again once the carousel is back.
        if (isManageMode || isTapMode) return
        binding.pageIndicator.removeAllViews()
        // With no card or a single card, there are no dots and the indicator is hidden.
        if (count <= 1) { binding.pageIndicator.isGone = true; return }
        binding.pageIndicator.isVisible = true
        val density = resources.displayMetrics.density
        val context = requireContext()
        val primaryColor   = MaterialColors.getColor(context, com.google.android.material.R.attr.colorPrimary, 0xFF888888.toInt())
        val inactiveColor  = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOutlineVariant, 0xFFCCCCCC.toInt())
        val dotSize   = (8 * density).toInt()
        val dotMargin = (4 * density).toInt()
        repeat(count) { i ->
            val dot = View(context)
            val lp = LinearLayout.LayoutParams(dotSize, dotSize)
            lp.setMargins(dotMargin, 0, dotMargin, 0)
            dot.layoutParams = lp
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == selected) primaryColor else inactiveColor)
            }
            binding.pageIndicator.addView(dot)
        }
    }

    /**
     * Sets the label above the carousel. Inactive BML cards disable both pay buttons; MIB cards
     * keep them enabled, and their handlers show a message instead.
     */
    private fun updateCardInfo(position: Int) {
        val item = cards.getOrNull(position) ?: return
        binding.tvSelectedCardType.text = when (item) {
            is CardItem.Mib -> item.card.cardTypeDesc
            is CardItem.Bml -> item.account.accountTypeName
        }
        val inactive = item is CardItem.Bml && !item.account.statusDesc.equals("Active", ignoreCase = true)
        val hasNfc = NfcAdapter.getDefaultAdapter(requireContext()) != null
        binding.btnTapToPay.isEnabled = !inactive && hasNfc
        binding.btnScanToPay.isEnabled = !inactive
    }

    /**
     * Returns true when it consumed the back press. Tap mode closes first, then manage mode.
     */
    fun onBackPressed(): Boolean {
        if (isTapMode) { setTapMode(false); return true }
        if (isManageMode) { setManageMode(false); return true }
        return false
    }

    override fun onPause() {
        super.onPause()
        // When the fragment pauses in tap mode, the armed token and the callback are cleared. The
        // mode flag stays set, and onResume requests a new token for the card.
        if (isTapMode) {
            BmlHostCardEmulatorService.clearToken()
            BmlHostCardEmulatorService.setOnTransactionComplete(null)
            tapTokenClearedOnPause = true
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().setTitle(
            when { isTapMode -> R.string.card_pay_nfc; isManageMode -> R.string.card_manage; else -> R.string.nav_pay_with_card }
        )
        // A new token is fetched for the card at the current position, then the flag resets
        // whether or not a fetch started.
        if (tapTokenClearedOnPause && isTapMode) (cards.getOrNull(currentCardPosition) as? CardItem.Bml)?.let { fetchAndArmToken(it) }
        tapTokenClearedOnPause = false
    }

    override fun onDestroyView() {
        // The animator and emulator state are cleared before super, and the binding is nulled
        // last.
        tapAnimView?.stopAnimation()
        tapAnimView = null
        BmlHostCardEmulatorService.clearToken()
        BmlHostCardEmulatorService.setOnTransactionComplete(null)
        super.onDestroyView()
        _binding = null
    }

    /**
     * Draws a card above a phone with expanding arcs between them. The animator starts itself,
     * repeats every 1.6 s and redraws on each frame until stopAnimation cancels it.
     */
    private inner class NfcTapAnimationView(context: Context) : View(context) {
        private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.RESTART
            addUpdateListener { invalidate() }; start()
        }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        fun stopAnimation() { animator.cancel() }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // Nothing is drawn before the view has a size.
            if (w <= 0f || h <= 0f) return
            val d = resources.displayMetrics.density
            val progress = animator.animatedFraction
            val cx = w / 2f; val cy = h / 2f + 24 * d
            val onSurface  = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface, 0xFF000000.toInt())
            val primaryCol = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary, 0xFF0000FF.toInt())
            val cardCol    = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurfaceVariant, 0xFFCCCCCC.toInt())

            // ── Card geometry (portrait, horizontally centered) ───────────────────
            val cW = 44 * d; val cH = 72 * d; val cR = 7 * d
            // The card's top is 170 dp above the shifted centre and the phone's top is 30 dp below
            // it, leaving a fixed gap for the arcs.
            val cL = cx - cW / 2f; val cT = cy - 170 * d; val cRt = cL + cW; val cB = cT + cH

            // ── Phone geometry (portrait, horizontally centered) ──────────────────
            val pW = 52 * d; val pH = 90 * d; val pR = 8 * d
            val pL = cx - pW / 2f; val pT = cy + 30 * d; val pRt = pL + pW; val pB = pT + pH

            // ── Card fill + outline ───────────────────────────────────────────────
            paint.style = Paint.Style.FILL; paint.color = cardCol
            canvas.drawRoundRect(cL, cT, cRt, cB, cR, cR, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f * d; paint.color = onSurface
            canvas.drawRoundRect(cL, cT, cRt, cB, cR, cR, paint)
            // ── Card accent block (top 45% of card) ──────────────────────────────
            paint.style = Paint.Style.FILL; paint.color = primaryCol; paint.alpha = 70
            canvas.drawRoundRect(cL + 4 * d, cT + 6 * d, cRt - 4 * d, cT + cH * 0.45f, 4 * d, 4 * d, paint)
            paint.alpha = 255
            // ── Chip line on card ─────────────────────────────────────────────────
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2 * d; paint.color = onSurface
            val lineY = cT + cH * 0.72f
            canvas.drawLine(cL + 6 * d, lineY, cRt - 6 * d, lineY, paint)

            // ── Phone fill + outline ──────────────────────────────────────────────
            paint.style = Paint.Style.FILL; paint.color = cardCol
            canvas.drawRoundRect(pL, pT, pRt, pB, pR, pR, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f * d; paint.color = onSurface
            canvas.drawRoundRect(pL, pT, pRt, pB, pR, pR, paint)
            // ── Phone screen area ─────────────────────────────────────────────────
            paint.style = Paint.Style.FILL; paint.color = primaryCol; paint.alpha = 70
            canvas.drawRoundRect(pL + 4 * d, pT + 10 * d, pRt - 4 * d, pB - 15 * d, 4 * d, 4 * d, paint)
            paint.alpha = 255

            // ── Arcs — adaptive to available gap between card bottom and phone top ──
            val gapTop    = cB + 4 * d    // highest point the largest outer arc can reach
            val gapBottom = pT - 4 * d    // top of phone
            // With the geometry above, the card's bottom is at cy − 98 dp and the phone's top at
            // cy + 30 dp, so maxRadius is (cy + 26 dp) − (cy − 94 dp) = 120 dp at any size.
            val maxRadius = gapBottom - gapTop   // available vertical space
            val numWaves  = 3
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 3 * d
            for (i in 0 until numWaves) {
                // The three waves are offset by a third of a cycle; at progress 0.8 their phases
                // are 0.8, about 0.13 and about 0.47.
                val waveProgress = (progress + i.toFloat() / numWaves) % 1f
                // The radius grows with the phase and is capped at maxRadius, while the alpha
                // fades from 200 to 0. At phase 0.5 the radius is 66 dp and the alpha is 100.
                val radius = (waveProgress * maxRadius + 6 * d).coerceAtMost(maxRadius)
                paint.color = primaryCol
                paint.alpha = ((1f - waveProgress) * 200).toInt().coerceIn(0, 255)
                // Arcs are centred on the phone's top edge and sweep 140 degrees from −160, the
                // upper part of the circle, so they open toward the card.
                canvas.drawArc(
                    RectF(cx - radius, pT - radius, cx + radius, pT + radius),
                    -160f, 140f, false, paint
                )
            }
            // The alpha and text alignment are restored because the same Paint is reused for every
            // draw.
            paint.alpha = 255
            // ── Tap instruction ───────────────────────────────────────────────────
            paint.style = Paint.Style.FILL; paint.color = onSurface; paint.alpha = 160
            paint.textSize = 15f * d; paint.textAlign = Paint.Align.CENTER
            canvas.drawText(context.getString(R.string.card_pay_nfc), cx, pB + 28 * d, paint)
            paint.alpha = 255; paint.textAlign = Paint.Align.LEFT
        }
    }

    // ── Adapter ──────────────────────────────────────────────────────────────

    private inner class CardStackAdapter(private val cardWidth: Int) : RecyclerView.Adapter<CardStackAdapter.VH>() {

        private var items: List<CardItem> = emptyList()

        fun update(newItems: List<CardItem>) {
            items = newItems
            // Every item is rebound on each update, which re-applies the bind-time scale and alpha
            // to all cards.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_card_stack, parent, false)
            return VH(v)
        }

        /**
         * Scale and fade at bind time use the index distance instead of pixels: the current card
         * gets 1.0 and any other card gets 0.82 and a 0.6 fade. applyCardScales replaces these on
         * the next scroll.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
            // Apply immediate scale so there's no visible jump before scroll settles
            val distance = kotlin.math.abs(position - currentCardPosition)
            val fraction = distance.toFloat().coerceIn(0f, 1f)
            val scale = 1f - fraction * 0.18f   // same formula as applyCardScales
            holder.itemView.scaleX = scale
            holder.itemView.scaleY = scale
            // Bind ran first and set the active/inactive alpha; the distance fade multiplies it.
            holder.itemView.alpha *= 1f - fraction * 0.4f
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            private val ivCardImage: ImageView = view.findViewById(R.id.ivCardImage)
            private val tvCardOwner: TextView  = view.findViewById(R.id.tvCardOwner)
            private val tvCardNumber: TextView = view.findViewById(R.id.tvCardNumber)
            private val tvCardStatus: TextView = view.findViewById(R.id.tvCardStatus)

            init {
                // Every card is fixed to cardWidth, which the padding, scale and animation
                // calculations assume.
                itemView.layoutParams = RecyclerView.LayoutParams(cardWidth, RecyclerView.LayoutParams.WRAP_CONTENT)
            }

            /**
             * Sets the card's own status alpha. onBindViewHolder multiplies it by the distance
             * fade right after, so bind must run first.
             */
            fun bind(item: CardItem) {
                when (item) {
                    is CardItem.Mib -> {
                        tvCardOwner.text  = item.card.cardHolderName
                        tvCardNumber.text = formatMasked(item.card.maskedCardNumber)
                        val assetPath = cardImageAsset(item.card)
                        if (assetPath != null) loadCardImage(ivCardImage, assetPath)
                        else ivCardImage.setImageDrawable(null)
                        bindCardStatus(tvCardStatus, mibCardStatusLabel(item.card.cardStatus))
                        itemView.alpha = cardStatusAlpha(item)
                    }
                    is CardItem.Bml -> {
                        tvCardOwner.text  = item.account.accountBriefName
                        tvCardNumber.text = formatMasked(item.account.accountNumber)
                        loadCardImage(ivCardImage, BmlCardParser.cardImageAsset(item.account))
                        val statusLabel = if (!item.account.statusDesc.equals("Active", ignoreCase = true)) item.account.statusDesc else null
                        bindCardStatus(tvCardStatus, statusLabel)
                        itemView.alpha = cardStatusAlpha(item)
                    }
                }
            }
        }
    }
}
