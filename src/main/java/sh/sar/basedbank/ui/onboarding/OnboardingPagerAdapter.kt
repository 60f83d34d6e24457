/*
 * Builds the four onboarding pages by position for a ViewPager2 host. Positions 0 and 3 reuse
 * OnboardingSlideFragment with different icon and text. Only the last is created with last = true,
 * which makes it report when its text has been scrolled to the end.
 */
package sh.sar.basedbank.ui.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import sh.sar.basedbank.R

/** Onboarding pages: welcome, app lock, settings, and the notice that ends with Get Started. */
class OnboardingPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    /**
     * Must match the branches of createFragment: any position from 3 up falls to the notice slide.
     */
    override fun getItemCount(): Int = 4
    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> OnboardingSlideFragment.newInstance(R.drawable.ic_info, R.string.onboarding_welcome_title, R.string.onboarding_welcome_desc, last = false)
        1 -> SecuritySetupFragment()
        2 -> OnboardingConfigureFragment()
        else -> OnboardingSlideFragment.newInstance(R.drawable.ic_check_circle, R.string.onboarding_notice_title, R.string.onboarding_notice_desc, last = true)
    }
}
