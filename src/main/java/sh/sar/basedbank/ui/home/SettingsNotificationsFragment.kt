/*
 * Keeps the bank-notification choice in the "prefs" shared preferences and makes the polling
 * service follow it. The switch first stores the choice and then calls applyPolling, which starts
 * the service in the foreground when the flag is true and stops it otherwise. Only after that, on
 * Android 13 and later, is the notification permission requested. A refusal unchecks the switch,
 * and its listener then stores false and stops the service again.
 */
package sh.sar.basedbank.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentSettingsNotificationsBinding
import sh.sar.basedbank.service.NotificationPollingService

/** Settings → Notifications: bank notifications on or off, i.e. the polling service running or not. */
class SettingsNotificationsFragment : Fragment() {

    companion object {
        /**
         * Key of the boolean in the "prefs" file. A missing value reads as false, so notifications
         * are off until the user turns them on.
         */
        const val PREF_BANK_NOTIFICATIONS = "bank_notifications"

        /** Starts or stops the polling service to match the stored choice; HomeActivity calls it on start too. */
        fun applyPolling(ctx: Context) {
            val intent = Intent(ctx, NotificationPollingService::class.java)
            // Reads the stored flag on every call instead of taking it as an argument, so a caller
            // only has to write the preference first.
            if (ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(PREF_BANK_NOTIFICATIONS, false)) {
                // Starting as a foreground service means the service must promote itself with
                // startForeground shortly after it starts.
                ContextCompat.startForegroundService(ctx, intent)
            } else {
                ctx.stopService(intent)
            }
        }
    }

    private var _binding: FragmentSettingsNotificationsBinding? = null
    private val binding get() = _binding!!

    // Without the permission (Android 13+) the bank notifications would be dropped, so a refusal
    // turns them off again.
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) _binding?.switchBankNotifications?.isChecked = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsNotificationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        val prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        binding.switchBankNotifications.isChecked = prefs.getBoolean(PREF_BANK_NOTIFICATIONS, false)
        // The listener is attached after the stored state is loaded, so loading the switch neither
        // writes the preference nor restarts the service.
        binding.switchBankNotifications.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean(PREF_BANK_NOTIFICATIONS, on).apply()
            applyPolling(ctx)
            // The preference is saved and the service started before the permission is asked for.
            // A refusal therefore has to undo both, through the switch listener.
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.settings_notifications)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared here so that a permission result arriving after the view is gone is skipped by
        // the _binding null check.
        _binding = null
    }
}
