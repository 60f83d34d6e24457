/*
 * Builds the appearance settings screen and stores every choice in the "prefs" SharedPreferences
 * file. The choices are navigation mode, label visibility, theme, pitch black, fullscreen
 * receipts, accent colour and language. Three shortcut lists (bottom bar, quick actions, circular
 * menu) are each held in a mutable list shared by a NavItemAdapter, a drag helper and the item
 * picker. Dragging swaps entries, and tapping opens a picker that replaces one entry; both paths
 * call the adapter's onSave. The current navigation mode decides which lists are editable.
 * updateShortcutsVisibility dims the other lists and rebinds all three adapters, so it can only
 * run after they are built. Theme and accent changes recreate the activity so they take effect.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Collections
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentSettingsAppearanceBinding

class SettingsAppearanceFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so binding throws if it is used after the
     * view is gone.
     */
    private var _binding: FragmentSettingsAppearanceBinding? = null
    private val binding get() = _binding!!
    private lateinit var prefs: SharedPreferences
    private lateinit var slotAdapter: NavItemAdapter
    private lateinit var quickActionAdapter: NavItemAdapter
    private lateinit var circularSlotAdapter: NavItemAdapter
    /**
     * Each list keeps one identity for the fragment's life. showItemPicker compares against these
     * fields with ===, so they are refilled with clear/addAll and never reassigned.
     */
    private val slots = mutableListOf<Int>()
    private val quickActions = mutableListOf<Int>()
    private val circularSlots = mutableListOf<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsAppearanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must be assigned before the insets listener, adapters and toggles below read from it.
        prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)

        binding.root.clipToPadding = false
        // Captured once so that each inset dispatch adds to the layout's own padding rather than
        // to the padding set by the previous dispatch.
        val initialPaddingBottom = binding.root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, windowInsets ->
            val bottomNavEnabled = prefs.getBoolean("bottom_nav", false)
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                v.paddingLeft, v.paddingTop, v.paddingRight,
                initialPaddingBottom + (if (!bottomNavEnabled) systemBars.bottom else 0)
            )
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }

        // Navigation mode
        val navMode = NavCustomization.getNavMode(prefs)
        // The button is checked before the listener is attached, so this preselection saves
        // nothing and does not reapply the mode.
        binding.navModeToggle.check(
            when (navMode) {
                "bottom" -> R.id.btnNavBottom
                "circular" -> R.id.btnNavCircular
                else -> R.id.btnNavDrawer
            }
        )
        // The toggle group reports both the button being unchecked and the one being checked; only
        // the checked event acts.
        binding.navModeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val newMode = when (checkedId) {
                R.id.btnNavBottom -> "bottom"
                R.id.btnNavCircular -> "circular"
                else -> "drawer"
            }
            NavCustomization.saveNavMode(prefs, newMode)
            (activity as? HomeActivity)?.applyNavMode()
            // Dims the sections and rebinds the lists, so the tap handlers and drag gating follow
            // the new mode.
            updateShortcutsVisibility()
        }

        // Show labels toggle
        binding.switchShowLabels.isChecked = prefs.getBoolean("bottom_nav_show_labels", true)
        binding.switchShowLabels.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("bottom_nav_show_labels", isChecked).apply()
            (activity as? HomeActivity)?.applyNavLabelVisibility()
        }

        // Bottom bar shortcuts
        slots.clear()
        // Refills the existing list object, which the adapter and the identity checks in
        // showItemPicker depend on.
        slots.addAll(NavCustomization.getSlots(prefs))
        // The bottom bar list also rebuilds the activity's bottom navigation on each save, while
        // the other two lists only persist.
        slotAdapter = NavItemAdapter(slots,
            onSave = {
                NavCustomization.saveSlots(prefs, slots)
                (activity as? HomeActivity)?.rebuildBottomNav(prefs)
            },
            isEnabled = { NavCustomization.getNavMode(prefs) == "bottom" }
        )
        // The same mode test is passed separately, so the drag helper and the tap handler gate the
        // list independently.
        setupNavItemRecyclerView(binding.rvNavSlots, slotAdapter, slots, isEnabled = { NavCustomization.getNavMode(prefs) == "bottom" })

        // Quick actions
        quickActions.clear()
        quickActions.addAll(NavCustomization.getQuickActions(prefs))
        quickActionAdapter = NavItemAdapter(quickActions,
            onSave = { NavCustomization.saveQuickActions(prefs, quickActions) },
            isEnabled = { NavCustomization.getNavMode(prefs) != "bottom" }
        )
        setupNavItemRecyclerView(binding.rvQuickActions, quickActionAdapter, quickActions, isEnabled = { NavCustomization.getNavMode(prefs) != "bottom" })

        // Circular menu slots
        circularSlots.clear()
        circularSlots.addAll(NavCustomization.getCircularSlots(prefs))
        circularSlotAdapter = NavItemAdapter(circularSlots,
            onSave = { NavCustomization.saveCircularSlots(prefs, circularSlots) },
            isEnabled = { NavCustomization.getNavMode(prefs) == "circular" }
        )
        setupNavItemRecyclerView(binding.rvCircularSlots, circularSlotAdapter, circularSlots, isEnabled = { NavCustomization.getNavMode(prefs) == "circular" })

        // Runs only after all three lateinit adapters exist, because it notifies each one.
        updateShortcutsVisibility()

        // Theme
        bindThemeToggle(binding.themeToggle, prefs) { themeValue ->
            updateAccentState(themeValue == "system")
            // The System theme locks the accent choice, and only the Dark theme unlocks pitch
            // black.
            updatePitchBlackState(themeValue == "dark")
        }

        // Pitch black is a sub-option of dark theme — enabled only when Dark is selected
        binding.switchPitchBlack.isChecked = prefs.getBoolean("pitch_black", false)
        binding.switchPitchBlack.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("pitch_black", isChecked).apply()
            // Recreating the activity applies the new background at once.
            requireActivity().recreate()
        }
        // Sets the initial enabled state from the stored theme, since the theme callback only
        // fires on a user pick.
        updatePitchBlackState(prefs.getString("theme", "system") == "dark")

        // Always fullscreen receipt
        binding.switchFullscreenReceipt.isChecked = prefs.getBoolean("always_fullscreen_receipt", false)
        binding.switchFullscreenReceipt.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("always_fullscreen_receipt", isChecked).apply()
        }

        // Accent color preset — disabled when "System" theme is active
        val currentPreset = prefs.getString("accent_preset", "blue") ?: "blue"
        // Any preset value not listed, including a missing one, selects the blue button.
        binding.accentToggle.check(
            when (currentPreset) {
                "red" -> R.id.btnAccentOrange
                "green" -> R.id.btnAccentGreen
                "custom" -> R.id.btnAccentCustom
                else -> R.id.btnAccentBlue
            }
        )
        binding.accentToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val preset = when (checkedId) {
                R.id.btnAccentOrange -> "red"
                R.id.btnAccentGreen -> "green"
                R.id.btnAccentCustom -> "custom"
                else -> "blue"
            }
            // Custom saves nothing here. The dialog saves on valid input, or restores the stored
            // preset's button on cancel.
            if (preset == "custom") {
                showCustomColorPicker()
            } else {
                prefs.edit().putString("accent_preset", preset).apply()
                requireActivity().recreate()
            }
        }
        // Sets the initial lock state from the stored theme, matching what the theme callback does
        // on later picks.
        updateAccentState(prefs.getString("theme", "system") == "system")

        // Language
        val currentLocale = AppCompatDelegate.getApplicationLocales()
        // An empty application locale list counts as "en". Only the language part of the first
        // locale is compared, so any "dv" region variant selects Dhivehi.
        val langTag = if (currentLocale.isEmpty) "en" else currentLocale.get(0)?.language ?: "en"
        binding.languageToggle.check(if (langTag == "dv") R.id.btnLangDhivehi else R.id.btnLangEnglish)
        binding.languageToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val tag = if (checkedId == R.id.btnLangDhivehi) "dv" else "en"
            // No explicit recreate here, unlike theme and accent; applying the locale is left to
            // AppCompatDelegate.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }
    }

    /**
     * An inner class so that taps can reach showItemPicker. items is the fragment's own list, not
     * a copy, and isEnabled is checked at bind time.
     */
    inner class NavItemAdapter(
        val items: MutableList<Int>,
        val onSave: () -> Unit,
        val isEnabled: () -> Boolean = { true }
    ) : RecyclerView.Adapter<NavItemAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val ivNavIcon: ImageView = view.findViewById(R.id.ivNavIcon)
            val tvNavLabel: TextView = view.findViewById(R.id.tvNavLabel)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_nav_slot, parent, false)
            // Splits the parent's width evenly across the items so that they fill one row. For
            // example, a width of 1080 px with 4 items gives 270 px each. Before the parent is
            // measured, items wrap their content instead.
            val itemWidth = if (parent.measuredWidth > 0) parent.measuredWidth / items.size
                            else ViewGroup.LayoutParams.WRAP_CONTENT
            view.layoutParams = RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            return VH(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Ids are looked up in ALL_SWAPPABLE. An id with no match returns early without
            // setting the icon, label or click handler.
            val nav = NavCustomization.ALL_SWAPPABLE.find { it.id == items[position] } ?: return
            holder.ivNavIcon.setImageResource(nav.iconRes)
            holder.tvNavLabel.setText(nav.titleRes)
            // Evaluated once per bind, so a mode change only reaches existing rows after a rebind.
            val enabled = isEnabled()
            holder.itemView.setOnClickListener(
                if (enabled) View.OnClickListener { showItemPicker(items, holder.adapterPosition, this@NavItemAdapter) }
                else null
            )
            holder.itemView.isClickable = enabled
        }
    }

    /**
     * Makes a list horizontal and lets items be dragged along it while isEnabled holds.
     */
    private fun setupNavItemRecyclerView(
        rv: RecyclerView,
        adapter: NavItemAdapter,
        items: MutableList<Int>,
        isEnabled: () -> Boolean
    ) {
        rv.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rv.adapter = adapter
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.START or ItemTouchHelper.END, 0
        ) {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Returning no movement flags stops drags from starting while the list is
                // inactive.
                if (!isEnabled()) return 0
                return super.getMovementFlags(recyclerView, viewHolder)
            }
            override fun onMove(
                rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder
            ): Boolean {
                val fromPos = from.adapterPosition
                val toPos = to.adapterPosition
                // Each onMove step moves between neighbouring positions, so repeated swaps carry
                // the item along. For example, dragging A across [A,B,C] gives [B,A,C] and then
                // [B,C,A], and the order is saved after every step.
                Collections.swap(items, fromPos, toPos)
                adapter.notifyItemMoved(fromPos, toPos)
                adapter.onSave()
                return true
            }
            // Swipe directions are 0, so this is never reached.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(rv)
    }

    private fun updateShortcutsVisibility() {
        val navMode = NavCustomization.getNavMode(prefs)
        val isBottomNav = navMode == "bottom"
        val isCircular = navMode == "circular"
        // The same 0.38 alpha dims inactive sections throughout this screen.
        val dim = 0.38f
        // Quick actions — active whenever bottom-nav is off
        binding.sectionQuickActions.alpha = if (!isBottomNav) 1f else dim
        // Circular slots — active only in circular mode
        binding.sectionCircularSlots.alpha = if (isCircular) 1f else dim
        // Bottom-nav shortcuts — active only in bottom-nav mode
        binding.sectionBottomBarShortcuts.alpha = if (isBottomNav) 1f else dim
        // Only the clickable flag changes; the switch stays enabled and keeps its listener.
        binding.switchShowLabels.isClickable = isBottomNav
        // Rebinding makes each row re-read isEnabled and reset its tap handler.
        quickActionAdapter.notifyDataSetChanged()
        circularSlotAdapter.notifyDataSetChanged()
        slotAdapter.notifyDataSetChanged()
    }

    private fun updatePitchBlackState(isDark: Boolean) {
        binding.rowPitchBlack.alpha = if (isDark) 1f else 0.38f
        // Disabling the switch, not just dimming it, blocks changes while the theme is not Dark.
        binding.switchPitchBlack.isEnabled = isDark
    }

    private fun updateAccentState(isSystem: Boolean) {
        binding.sectionAccentColor.alpha = if (isSystem) 0.38f else 1f
        // The group's child buttons are disabled one by one, so no preset can be picked under the
        // System theme.
        for (i in 0 until binding.accentToggle.childCount) {
            binding.accentToggle.getChildAt(i)?.isEnabled = !isSystem
        }
    }

    private fun showCustomColorPicker() {
        val ctx = requireContext()
        // The previously saved custom value, if any, fills the field for editing.
        val current = prefs.getString("accent_custom_color", "") ?: ""

        val til = TextInputLayout(ctx).apply {
            hint = getString(R.string.accent_custom_hint)
            // Converts 16 dp to pixels using the screen density.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }
        val editText = TextInputEditText(ctx).apply {
            setText(current)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isSingleLine = true
        }
        til.addView(editText)

        // The positive button gets a null listener here and is rewired below. Cancelling by button
        // or by back both restore the toggle.
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.accent_custom_pick)
            .setView(til)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.cancel) { _, _ -> revertAccentToggle() }
            .setOnCancelListener { revertAccentToggle() }
            .show()

        // Override OK button so we can validate without dismissing on error
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Prefixes "#" when the user leaves it off, so "ff8800" becomes "#ff8800".
            val raw = editText.text.toString().trim()
            val hex = if (raw.startsWith("#")) raw else "#$raw"
            try {
                // Used only to validate the input, since parseColor throws on unparseable text.
                // The stored value is the hex string, not the parsed int.
                Color.parseColor(hex)
                prefs.edit()
                    .putString("accent_preset", "custom")
                    .putString("accent_custom_color", hex)
                    .apply()
                dialog.dismiss()
                // Runs after the preferences are written, so the recreated activity sees the
                // custom accent.
                requireActivity().recreate()
            } catch (_: Exception) {
                // On invalid input the dialog stays open so the user can correct it.
                Toast.makeText(ctx, R.string.accent_invalid_color, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Rechecks the button for the stored preset, undoing the Custom selection that opened the
     * dialog without saving.
     */
    private fun revertAccentToggle() {
        val preset = prefs.getString("accent_preset", "blue") ?: "blue"
        binding.accentToggle.check(
            when (preset) {
                "red" -> R.id.btnAccentOrange
                "green" -> R.id.btnAccentGreen
                "custom" -> R.id.btnAccentCustom
                else -> R.id.btnAccentBlue
            }
        )
    }

    private fun showItemPicker(items: MutableList<Int>, slotIndex: Int, adapter: NavItemAdapter) {
        val navMode = NavCustomization.getNavMode(prefs)
        // A list can only be edited in its own mode. The check is repeated here because a bound
        // tap handler can outlive a mode change until the rebind.
        if (items === slots && navMode != "bottom") return
        if (items === quickActions && navMode == "bottom") return
        if (items === circularSlots && navMode != "circular") return
        val ctx = requireContext()
        // Excludes ids used at other positions but keeps this slot's own id, so the list cannot
        // hold duplicates. For example, with [1,2,3] and slot 1, ids 1 and 3 are hidden and 2
        // stays offered.
        val currentInList = items.filterIndexed { i, _ -> i != slotIndex }.toSet()
        val available = NavCustomization.ALL_SWAPPABLE.filter { it.id !in currentInList }

        val dialogView = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // itemViews has the same order as available, so the index below pairs each view with its
        // item.
        val itemViews = available.map { nav ->
            LayoutInflater.from(ctx).inflate(R.layout.item_more_nav, dialogView, false).also { v ->
                v.findViewById<ImageView>(R.id.ivIcon).setImageResource(nav.iconRes)
                v.findViewById<TextView>(R.id.tvLabel).setText(nav.titleRes)
                v.findViewById<TextView>(R.id.tvDescription).visibility = View.GONE
                dialogView.addView(v)
            }
        }
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.settings_bottom_bar_select)
            .setView(ScrollView(ctx).also { it.addView(dialogView) })
            .setNegativeButton(R.string.cancel, null)
            .show()
        available.forEachIndexed { index, nav ->
            itemViews[index].setOnClickListener {
                // The list is changed in place, saved, and only the changed row is redrawn.
                items[slotIndex] = nav.id
                adapter.onSave()
                adapter.notifyItemChanged(slotIndex)
                dialog.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the title is restored after returning from another screen.
        requireActivity().setTitle(getString(R.string.settings_appearance))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references, which makes later binding access fail fast.
        _binding = null
    }
}

/**
 * Checks [toggle]'s button for the stored theme. A pick stores the theme, sets its night mode,
 * is passed to [onPicked] and recreates the activity where setDefaultNightMode does not.
 */
internal fun Fragment.bindThemeToggle(toggle: MaterialButtonToggleGroup, prefs: SharedPreferences, onPicked: (String) -> Unit = {}) {
    val currentTheme = prefs.getString("theme", "system") ?: "system"
    toggle.check(
        when (currentTheme) {
            "light" -> R.id.btnThemeLight
            "dark" -> R.id.btnThemeDark
            else -> R.id.btnThemeSystem
        }
    )
    toggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
        if (!isChecked) return@addOnButtonCheckedListener
        // Read before the new value is written, because the recreate decision below needs the
        // previous theme.
        val oldTheme = prefs.getString("theme", "system") ?: "system"
        val (themeValue, nightMode) = when (checkedId) {
            R.id.btnThemeLight -> "light" to AppCompatDelegate.MODE_NIGHT_NO
            R.id.btnThemeDark -> "dark" to AppCompatDelegate.MODE_NIGHT_YES
            else -> "system" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        prefs.edit().putString("theme", themeValue).apply()
        AppCompatDelegate.setDefaultNightMode(nightMode)
        // Runs before any recreate, so the caller's view updates are applied first.
        onPicked(themeValue)
        if (themeValue == "system") {
            // Switching to system: always recreate.
            requireActivity().recreate()
        } else if (oldTheme == "system") {
            // Switching away from system: recreate only when the effective brightness stays the same.
            val systemIsNight = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            // For example, with the system in night mode, picking Dark gives matching values and
            // recreates the activity here, while picking Light leaves the change to
            // setDefaultNightMode.
            val explicitIsNight = nightMode == AppCompatDelegate.MODE_NIGHT_YES
            if (systemIsNight == explicitIsNight) {
                requireActivity().recreate()
            }
        }
    }
}
