/*
 * Shows the About settings screen. It fills in the app name and version, binds three terms rows
 * that open web pages through ACTION_VIEW, and binds donate buttons that push a TransferFragment
 * onto the host's back stack. The view binding exists only between onCreateView and onDestroyView.
 * A window-insets listener pads the bottom of the root so content clears the system bars unless
 * the bottom-nav preference is on.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentSettingsAboutBinding

/**
 * "About" pane: app name, version, three bank T&C links, and an optional
 * donation section. The donate buttons only appear when the matching
 * account number is non-empty.
 *
 * Wires:
 *  - rows with `openUrl(url)` -> `ACTION_VIEW`.
 *  - donate buttons -> `TransferFragment.newInstance(...)` so the user
 *    can transfer straight to the donate account.
 */
class SettingsAboutFragment : Fragment() {
    /**
     * Non-null only from onCreateView until onDestroyView; the getter below throws if used outside
     * that window.
     */
    private var _binding: FragmentSettingsAboutBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsAboutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.root.clipToPadding = false
        // Captured once before any insets pass, so each pass adds to the layout's own padding
        // instead of stacking. For example, a base of 16 with a bar of 48 gives 64 on every pass,
        // not 64 and then 112.
        val basePaddingBottom = binding.root.paddingBottom
        // The preference is read again on each insets dispatch, so a changed bottom_nav value
        // applies the next time insets arrive.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bottomNav = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With the bottom nav shown, it already handles the system bar inset.
            val extraBottom = if (bottomNav) 0 else bars.bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, basePaddingBottom + extraBottom)
            insets
        }
        binding.tvAppName.text = getString(R.string.app_name)
        binding.tvVersion.text = getString(R.string.about_version, "1.0.31")

        binding.rowMibTerms.setOnClickListener {
            openUrl("https://faisanet.mib.com.mv/terms")
        }
        binding.rowBmlTerms.setOnClickListener {
            openUrl("https://www.bankofmaldives.com.mv/storage/file/121/10289/terms-conditions-online-banking-en.pdf")
        }
        binding.rowFahipayTerms.setOnClickListener {
            openUrl("https://fahipay.mv/tos/")
        }

        val hasMvr = "70000000000000001".isNotEmpty()
        val hasUsd = "70000000000000002".isNotEmpty()
        // The whole section is hidden only when both numbers are empty; otherwise each button is
        // either wired or hidden on its own.
        if (!hasMvr && !hasUsd) {
            binding.sectionDonate.visibility = View.GONE
        } else {
            if (hasMvr) {
                binding.btnDonateMvr.setOnClickListener {
                    openDonate("70000000000000001")
                }
            } else {
                binding.btnDonateMvr.visibility = View.GONE
            }
            if (hasUsd) {
                binding.btnDonateUsd.setOnClickListener {
                    openDonate("70000000000000002")
                }
            } else {
                binding.btnDonateUsd.visibility = View.GONE
            }
        }
    }

    /**
     * There is no resolver check, so if no app handles the URI, startActivity throws
     * ActivityNotFoundException.
     */
    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun openDonate(accountNumber: String) {
        // The cast below requires HomeActivity as the host; any other Activity throws
        // ClassCastException when a donate button is tapped.
        val frag = TransferFragment.newInstance(
            accountNumber,
            getString(R.string.app_name),
            accountNumber,
            "#607D8B",
            null,
        )
        (requireActivity() as HomeActivity).showWithBackStack(frag)
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume so the title comes back when the user returns to this pane from the back
        // stack.
        requireActivity().title = getString(R.string.settings_about)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy while the fragment itself may stay on the back stack.
        _binding = null
    }
}
