/*
 * Shows one tappable row for each navigation item not placed in a slot of the current nav mode. It
 * reads that list from the preferences file when the view is created, and each tap calls the host
 * activity's navigateTo with the item's destination id.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import sh.sar.basedbank.R

class MoreFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Rows are built only here, so a slot change shows only once the view is created again.
        val prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val items = NavCustomization.getMoreItems(prefs)

        val container = view.findViewById<LinearLayout>(R.id.moreList)
        val inflater = LayoutInflater.from(requireContext())

        for (item in items) {
            val row = inflater.inflate(R.layout.item_more_nav, container, false)
            row.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.iconRes)
            row.findViewById<TextView>(R.id.tvLabel).setText(item.titleRes)
            row.findViewById<TextView>(R.id.tvDescription).setText(item.descriptionRes)
            // The host must be HomeActivity, or the cast throws on tap.
            row.setOnClickListener {
                (requireActivity() as HomeActivity).navigateTo(item.id)
            }
            container.addView(row)
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().setTitle(getString(R.string.nav_more))
    }
}
