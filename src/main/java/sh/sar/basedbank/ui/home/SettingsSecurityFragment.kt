package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment

class SettingsSecurityFragment : Fragment()
