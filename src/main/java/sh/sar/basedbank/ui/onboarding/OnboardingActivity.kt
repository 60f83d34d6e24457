/*
 * Runs the first-launch flow: a swipeable pager of onboarding pages with display-only dots, a
 * language toggle on the first page, a security page that reports back through
 * SecuritySetupFragment.Callback, and a Get Started button on the last page. State lives in the
 * "prefs" SharedPreferences, where "language", "security_method" and "onboarding_done" decide
 * which buttons are enabled and when swiping is allowed. updateButtons recomputes the Next and Get
 * Started buttons after page changes, language changes and security callbacks. A
 * "scroll_to_bottom" fragment result starts a countdown that enables Get Started, which then marks
 * onboarding done and opens LoginActivity.
 */
package sh.sar.basedbank.ui.onboarding

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.LockActivity
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.ActivityOnboardingBinding
import sh.sar.basedbank.ui.login.LoginActivity
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.ThemeHelper

class OnboardingActivity : AppCompatActivity(), SecuritySetupFragment.Callback {

    private lateinit var binding: ActivityOnboardingBinding
    private lateinit var prefs: SharedPreferences
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.applyAccent(this)
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("prefs", MODE_PRIVATE)
        // A returning user goes to LockActivity only if onboarding is done and a security hash is
        // stored; if either is missing, the onboarding pages are shown again.
        if (prefs.getBoolean("onboarding_done", false)) {
            if (CredentialStore(this).loadSecurityHash() != null) {
                startActivity(Intent(this, LockActivity::class.java))
                finish()
                return
            }
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Adjust system bar appearance for light/dark mode.
        val isNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) !=
            Configuration.UI_MODE_NIGHT_NO
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !isNight
            isAppearanceLightNavigationBars = !isNight
        }

        // Match the status bar to the window background.
        val attrs = obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        // If colorBackground is not defined, the fallback is black in night mode and white
        // otherwise.
        val bgColor = attrs.getColor(0, if (isNight) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        attrs.recycle()
        window.statusBarColor = bgColor

        // Apply window insets manually.
        val bottomBarBasePadding = binding.bottomBar.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomBar) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight,
                bottomBarBasePadding + systemBars.bottom)
            insets
        }
        // Only the top inset goes to the pager; the bottom bar already absorbs the bottom inset.
        ViewCompat.setOnApplyWindowInsetsListener(binding.viewPager) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, view.paddingBottom)
            insets
        }

        val adapter = OnboardingPagerAdapter(this)
        binding.viewPager.adapter = adapter

        // The empty configurator creates one unlabeled tab per page, so the tabs serve only as
        // position dots.
        TabLayoutMediator(binding.dotsIndicator, binding.viewPager) { _, _ -> }.attach()

        // Make dots display-only — block all tap interaction.
        (binding.dotsIndicator.getChildAt(0) as? ViewGroup)?.let { tabStrip ->
            for (i in 0 until tabStrip.childCount) {
                // Returning true consumes the touch, so tapping a dot cannot jump past the
                // security page while swiping is locked.
                tabStrip.getChildAt(i).setOnTouchListener { _, _ -> true }
            }
        }

        // Restore or set default language.
        val savedLang = prefs.getString("language", null) ?: run {
            // With no saved language, "en" is stored and applied, which also makes Next enabled on
            // page 0.
            selectLanguage("en")
            "en"
        }

        // The checked-state listener is attached only after the saved button is checked, so
        // restoring the toggle does not call selectLanguage again.
        binding.languageToggle.clearOnButtonCheckedListeners()

        when (savedLang) {
            "en" -> binding.btnLangEnglish.isChecked = true
            "dv" -> binding.btnLangDhivehi.isChecked = true
        }

        binding.languageToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                // Any checked button other than English maps to "dv".
                selectLanguage(if (checkedId == R.id.btnLangEnglish) "en" else "dv")
            }
        }

        // Listen for scroll-to-bottom signal from fragments
        supportFragmentManager.setFragmentResultListener("scroll_to_bottom", this) { _, _ ->
            startGetStartedCountdown()
        }

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Language toggle is only visible on page 0
                binding.languageSection.visibility =
                    if (position == 0) View.VISIBLE else View.GONE
                // Lock swipe on security page until a method is set, and beyond page 2
                binding.viewPager.isUserInputEnabled = position <= 2 &&
                    (position != 1 || prefs.getString("security_method", null) != null)
                updateButtons(position, adapter.itemCount)
            }
        })

        // Show language section on initial load (page 0).
        binding.languageSection.visibility = View.VISIBLE
        // The first page is set up here directly instead of relying on onPageSelected.
        updateButtons(0, adapter.itemCount)

        binding.btnNext.setOnClickListener {
            val next = binding.viewPager.currentItem + 1
            // Next does nothing on the last page, although it is hidden there anyway.
            if (next < adapter.itemCount) binding.viewPager.setCurrentItem(next, true)
        }

        binding.btnGetStarted.setOnClickListener {
            // The flag is saved before leaving, so the next launch takes the LockActivity path in
            // onCreate when a security hash exists.
            prefs.edit().putBoolean("onboarding_done", true).apply()
            (application as BasedBankApp).isUnlocked = true
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from updating the button after the activity is
        // destroyed.
        countDownTimer?.cancel()
    }

    override fun onSecuritySetupComplete() {
        // Re-enable swiping and refresh the buttons
        binding.viewPager.isUserInputEnabled = true
        val page = binding.viewPager.currentItem
        // Page 1 is where this callback fires, and updateButtons now enables Next because
        // "security_method" has been saved.
        updateButtons(page, binding.viewPager.adapter?.itemCount ?: 4)
    }

    override fun onSecuritySetupReset() {
        // Disable swiping and refresh the buttons
        binding.viewPager.isUserInputEnabled = false
        val page = binding.viewPager.currentItem
        updateButtons(page, binding.viewPager.adapter?.itemCount ?: 4)
    }

    private fun selectLanguage(lang: String) {
        prefs.edit().putString("language", lang).apply()
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(lang)
        )
        val page = binding.viewPager.currentItem
        // Refreshes the buttons because a language is now saved, which enables Next on page 0.
        updateButtons(page, binding.viewPager.adapter?.itemCount ?: 3)
    }

    private fun startGetStartedCountdown() {
        binding.btnGetStarted.isEnabled = false
        // A new scroll signal restarts the full five seconds rather than running a second timer.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The integer division rounds down, so the + 1 shows 5 when about 4999 ms remain
                // and 1 when about 999 ms remain.
                val seconds = (millisUntilFinished / 1000) + 1
                binding.btnGetStarted.text = getString(R.string.get_started) + " ($seconds)"
            }

            override fun onFinish() {
                binding.btnGetStarted.text = getString(R.string.get_started)
                binding.btnGetStarted.isEnabled = true
            }
        }.start()
    }

    private fun updateButtons(position: Int, count: Int) {
        val languageSelected = prefs.getString("language", null) != null
        val securityConfigured = prefs.getString("security_method", null) != null
        val isLastPage = position == count - 1
        binding.btnGetStarted.visibility = if (isLastPage) View.VISIBLE else View.GONE
        // Every refresh on the last page disables Get Started, so only the countdown's onFinish
        // can enable it.
        if (isLastPage) binding.btnGetStarted.isEnabled = false
        binding.btnNext.visibility = if (isLastPage) View.GONE else View.VISIBLE
        // Page 0 needs a saved language and page 1 needs a saved security method; every other page
        // allows Next.
        binding.btnNext.isEnabled = when (position) {
            0 -> languageSelected
            1 -> securityConfigured
            else -> true
        }
    }
}
