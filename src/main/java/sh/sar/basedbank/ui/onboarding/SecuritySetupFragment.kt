package sh.sar.basedbank.ui.onboarding

import androidx.fragment.app.Fragment

class SecuritySetupFragment : Fragment() {
    interface Callback {
        fun onSecuritySetupComplete()
        fun onSecuritySetupReset()
    }
}
