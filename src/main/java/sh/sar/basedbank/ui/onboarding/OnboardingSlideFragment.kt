package sh.sar.basedbank.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import sh.sar.basedbank.databinding.FragmentOnboardingSlideBinding

/**
 * A text slide. The last one tells OnboardingActivity ("scroll_to_bottom") once it has been read to
 * the end, which starts the countdown that enables Get Started.
 */
class OnboardingSlideFragment : Fragment() {

    companion object {
        private const val ARG_ICON = "icon"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_LAST = "last"

        /**
         * Kept in arguments so a recreated fragment rebuilds the same slide. The three Ints are
         * resource ids.
         */
        fun newInstance(icon: Int, title: Int, description: Int, last: Boolean) = OnboardingSlideFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_ICON, icon)
                putInt(ARG_TITLE, title)
                putInt(ARG_DESCRIPTION, description)
                putBoolean(ARG_LAST, last)
            }
        }
    }

    private var _binding: FragmentOnboardingSlideBinding? = null
    private val binding get() = _binding!!
    /** Sent once per visit: coming back to the page (which disables Get Started again) re-arms it. */
    private var bottomReported = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOnboardingSlideBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        binding.icon.setImageResource(args.getInt(ARG_ICON))
        binding.title.setText(args.getInt(ARG_TITLE))
        binding.description.setText(args.getInt(ARG_DESCRIPTION))
        if (args.getBoolean(ARG_LAST)) {
            // Only the last slide reports reaching the bottom; the others never send the result.
            binding.scrollView.setOnScrollChangeListener { _, _, _, _, _ -> reportIfAtBottom() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the current page is resumed. Text that fits without scrolling counts as read; the
        // check waits for the layout so the scroll range is known.
        if (requireArguments().getBoolean(ARG_LAST)) {
            bottomReported = false
            // The post runs after layout, when the scroll range is known. The view may be
            // destroyed before it runs, so the binding is checked first.
            binding.scrollView.post { if (_binding != null) reportIfAtBottom() }
        }
    }

    private fun reportIfAtBottom() {
        // canScrollVertically(1) is true while text remains below. isResumed stops a page that is
        // created but not shown from reporting.
        if (!isResumed || bottomReported || binding.scrollView.canScrollVertically(1)) return
        bottomReported = true
        // The key must match the listener in OnboardingActivity, and the Bundle carries nothing.
        parentFragmentManager.setFragmentResult("scroll_to_bottom", Bundle())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
