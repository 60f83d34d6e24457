/*
 * Runs a small state machine over four sibling views: choose method, PIN entry, pattern entry and
 * configured. show() makes exactly one of them visible. Each method takes a first entry and then a
 * confirming one. When they match, the secret is hashed with SHA-256 and the hash is stored
 * through CredentialStore. The method name ("pin" or "pattern") goes under SecurityPrefs.METHOD in
 * "prefs". Then either the hosting activity is notified or the back stack is popped.
 */
package sh.sar.basedbank.ui.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import java.security.MessageDigest
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentSecuritySetupBinding
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.SecurityPrefs

/**
 * Sets the app lock: a PIN or a pattern, entered twice. Hosted by onboarding (page 1), which
 * implements [Callback], and by the security settings, which do not: there a finished setup just
 * goes back.
 */
class SecuritySetupFragment : Fragment() {
    /**
     * Looked up on the hosting activity, not on a parent fragment. onSecuritySetupComplete follows
     * a save; onSecuritySetupReset follows Change lock clearing the stored lock.
     */
    interface Callback {
        fun onSecuritySetupComplete()
        fun onSecuritySetupReset()
    }

    companion object {
        /**
         * Applies to both PINs (digits) and patterns (cells). A shorter entry is refused without
         * touching any first entry already stored.
         */
        private const val MIN_LENGTH = 4

        /** The stored form of a PIN or pattern; LockActivity checks against the same. */
        fun hashSecret(secret: String): String =
            MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** A pattern is hashed from its cell sequence, e.g. [0, 4, 8] as "048". */
        fun hashPattern(cells: List<Int>): String = hashSecret(cells.joinToString(""))

        /** Fills [container] with a 1-9, delete / 0 / OK keypad; shared with LockActivity. */
        fun buildNumpad(container: LinearLayout, onDigit: (Char) -> Unit, onDelete: () -> Unit, onOk: () -> Unit) {
            val ctx = container.context
            // Emptying the container first means building twice into the same container does not
            // duplicate the keys.
            container.removeAllViews()
            // Each string is one row of keys. '<' and '>' mark the delete and OK keys, so the
            // bottom row reads delete, 0, OK.
            val rows = listOf("123", "456", "789", "<0>")
            for (keys in rows) {
                val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                for (key in keys) {
                    // The third argument is a theme attribute that gives each key the outlined
                    // button style.
                    val button = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                        when (key) {
                            '<' -> { text = "⌫"; contentDescription = ctx.getString(R.string.security_key_delete); setOnClickListener { onDelete() } }
                            '>' -> { text = ctx.getString(R.string.ok); setOnClickListener { onOk() } }
                            else -> { text = key.toString(); setOnClickListener { onDigit(key) } }
                        }
                    }
                    // Zero width with weight 1 splits each row into three equal columns, with a 4
                    // dp margin on every side of each key.
                    row.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        val m = (4 * ctx.resources.displayMetrics.density).toInt()
                        setMargins(m, m, m, m)
                    })
                }
                container.addView(row)
            }
        }
    }

    private var _binding: FragmentSecuritySetupBinding? = null
    private val binding get() = _binding!!

    /**
     * Digits of the entry in progress; emptied on OK, so each entry starts blank. Digits are
     * appended with no upper limit.
     */
    private val pin = StringBuilder()
    /** The first entry while the second is awaited; null while entering the first. */
    private var firstPin: String? = null
    /**
     * Same role as firstPin, for the pattern path.
     */
    private var firstPattern: List<Int>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSecuritySetupBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The same "prefs" file that save() writes the method into and that
        // OnboardingConfigureFragment uses.
        val prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // A lock set earlier (or before this page was recreated) shows as configured.
        show(if (prefs.getString(SecurityPrefs.METHOD, null) != null) binding.viewConfigured else binding.viewChooseMethod)

        binding.cardPin.setOnClickListener { startPin() }
        binding.cardPattern.setOnClickListener { startPattern() }
        // Going back keeps any first entry; startPin and startPattern reset it when a method is
        // picked again.
        binding.btnPinBack.setOnClickListener { show(binding.viewChooseMethod) }
        binding.btnPatternBack.setOnClickListener { show(binding.viewChooseMethod) }

        buildNumpad(binding.numpadContainer,
            onDigit = { pin.append(it); updateDots() },
            onDelete = { if (pin.isNotEmpty()) pin.setLength(pin.length - 1); updateDots() },
            onOk = { onPinEntered() })

        // Called on each finger lift with a copy of the drawn cells.
        binding.patternView.onPatternComplete = { onPatternEntered(it) }

        binding.btnChangeLock.setOnClickListener {
            // Cleared together, so no screen sees a lock method without its hash or the reverse.
            CredentialStore(requireContext()).clearSecurityHash()
            prefs.edit().remove(SecurityPrefs.METHOD).apply()
            show(binding.viewChooseMethod)
            (activity as? Callback)?.onSecuritySetupReset()
        }
    }

    private fun show(view: View) {
        // The four views are compared by reference; any other view passed in would hide all of
        // them.
        for (v in listOf(binding.viewChooseMethod, binding.viewPinSetup, binding.viewPatternSetup, binding.viewConfigured)) {
            v.visibility = if (v == view) View.VISIBLE else View.GONE
        }
    }

    private fun startPin() {
        // Picking PIN always restarts from the first entry, discarding any first entry made
        // earlier.
        pin.setLength(0)
        firstPin = null
        binding.tvPinTitle.setText(R.string.label_enter_a_pin)
        updateDots()
        show(binding.viewPinSetup)
    }

    private fun startPattern() {
        firstPattern = null
        binding.tvPatternTitle.setText(R.string.label_draw_a_pattern)
        binding.tvPatternStatus.text = ""
        binding.patternView.clear()
        show(binding.viewPatternSetup)
    }

    private fun updateDots() {
        // Only the count of digits is shown, never the digits themselves.
        binding.tvPinDots.text = "●".repeat(pin.length)
    }

    private fun onPinEntered() {
        val entered = pin.toString()
        // The buffer is emptied before any check, so a rejected entry must be retyped in full.
        pin.setLength(0)
        updateDots()
        val first = firstPin
        when {
            // A too-short confirming entry keeps firstPin, so the next entry is still treated as
            // the confirmation even though the title now shows the too-short message.
            entered.length < MIN_LENGTH -> binding.tvPinTitle.setText(R.string.security_pin_too_short)
            first == null -> {
                firstPin = entered
                binding.tvPinTitle.setText(R.string.security_pin_confirm)
            }
            // Example: "1234" then "1234" saves the hash; "1234" then "1243" falls to the else
            // branch and starts over from the first entry.
            first == entered -> save(hashSecret(entered), "pin")
            else -> {
                firstPin = null
                binding.tvPinTitle.setText(R.string.security_pin_mismatch)
            }
        }
    }

    private fun onPatternEntered(cells: List<Int>) {
        val first = firstPattern
        when {
            // showError leaves the short pattern drawn in red until the next touch.
            cells.size < MIN_LENGTH -> {
                binding.patternView.showError()
                binding.tvPatternStatus.setText(R.string.security_pattern_too_short)
            }
            first == null -> {
                firstPattern = cells
                // Clearing the view lets the confirming pattern be drawn on an empty grid.
                binding.patternView.clear()
                binding.tvPatternTitle.setText(R.string.security_pattern_confirm)
                binding.tvPatternStatus.text = ""
            }
            // List equality compares elements in order, so [0, 4, 8] and [8, 4, 0] do not match.
            first == cells -> save(hashPattern(cells), "pattern")
            else -> {
                // The failed pattern stays red while the title asks for a fresh first pattern.
                firstPattern = null
                binding.patternView.showError()
                binding.tvPatternTitle.setText(R.string.label_draw_a_pattern)
                binding.tvPatternStatus.setText(R.string.security_pattern_mismatch)
            }
        }
    }

    private fun save(hash: String, method: String) {
        // The hash is written before the method name; both must be present for the lock to count
        // as set.
        CredentialStore(requireContext()).saveSecurityHash(hash)
        requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
            .putString(SecurityPrefs.METHOD, method).apply()
        // The configured view shows before the host reacts, so the page reads as configured if the
        // host keeps it on screen.
        show(binding.viewConfigured)
        val callback = activity as? Callback
        // Without a Callback host (the security settings), a finished setup pops this fragment off
        // the back stack.
        if (callback != null) callback.onSecuritySetupComplete()
        else parentFragmentManager.popBackStack()
    }

    /**
     * Clears the binding so no view is held after the view is destroyed; the entries in progress
     * stay in the fragment's fields.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
