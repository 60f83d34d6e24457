package sh.sar.basedbank.ui.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

import sh.sar.basedbank.R

/**
 * Settings landing screen. Renders a [SettingsItem] list as nav rows.
 * Each row swaps to a sub-fragment via `(requireActivity() as HomeActivity)
 * .showWithBackStack(...)`.
 */
class SettingsFragment : Fragment() {
    /**
     * One row in the settings list.
     *
     * @property icon drawable resource id shown on the left.
     * @property title string resource id for the row label.
     * @property description string resource id for the row subtitle.
     * @property dest lambda that returns the destination fragment when invoked.
     */
    private data class SettingsItem(
        val icon: Int,
        val title: Int,
        val description: Int,
        val dest: () -> Fragment,
    )

    /**
     * Destinations are lambdas so each tap builds a fresh fragment instead of reusing one
     * instance.
     */
    private val items = listOf(
        SettingsItem(
            R.drawable.ic_contacts,
            R.string.settings_logins,
            R.string.settings_desc_logins,
        ) { SettingsLoginsFragment() },
        SettingsItem(
            R.drawable.ic_settings_appearance,
            R.string.settings_appearance,
            R.string.settings_desc_appearance,
        ) { SettingsAppearanceFragment() },
        SettingsItem(
            R.drawable.ic_lock,
            R.string.settings_privacy_security,
            R.string.settings_desc_privacy_security,
        ) { SettingsSecurityFragment() },
        SettingsItem(
            R.drawable.ic_bell_filled,
            R.string.settings_notifications,
            R.string.settings_desc_notifications,
        ) { SettingsNotificationsFragment() },
        SettingsItem(
            R.drawable.ic_settings_storage,
            R.string.settings_storage,
            R.string.settings_desc_storage,
        ) { SettingsStorageFragment() },
        SettingsItem(
            R.drawable.ic_info,
            R.string.settings_about,
            R.string.settings_desc_about,
        ) { SettingsAboutFragment() },
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as? ScrollView)?.clipToPadding = false
        // Captured once so repeated inset passes add to the layout padding instead of stacking.
        val basePaddingBottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bottomNav = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With the bottom nav shown, it already handles the system bar inset.
            val extraBottom = if (bottomNav) 0 else bars.bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, basePaddingBottom + extraBottom)
            insets
        }
        // Rows are added on each onViewCreated; a recreated view starts from a fresh inflated
        // list, so rows do not duplicate.
        val list = view.findViewById<LinearLayout>(R.id.settingsList)
        val inflater = LayoutInflater.from(requireContext())
        for (item in items) {
            // Passing the parent with attachToRoot false keeps the row's layout params; addView
            // attaches it below.
            val row = inflater.inflate(R.layout.item_more_nav, list, false)
            row.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.icon)
            row.findViewById<TextView>(R.id.tvLabel).setText(item.title)
            row.findViewById<TextView>(R.id.tvDescription).setText(item.description)
            // Assumes the host is HomeActivity; any other host throws ClassCastException.
            row.setOnClickListener {
                (requireActivity() as HomeActivity)
                    .showWithBackStack(item.dest())
            }
            list.addView(row)
        }
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume so the title is restored when returning from a sub-screen that changed
        // it.
        requireActivity().title = getString(R.string.nav_settings)
    }
}
