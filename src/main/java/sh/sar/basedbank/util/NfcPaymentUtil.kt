/*
 * Gates an NFC payment action behind three checks, run in order: the device has an NFC adapter,
 * NFC is switched on, and BmlHostCardEmulatorService is the default payment-category service. The
 * first check that fails shows its own dialog and returns. onReady runs only when all three pass,
 * and it runs synchronously inside the call.
 */
package sh.sar.basedbank.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.provider.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import sh.sar.basedbank.R
import sh.sar.basedbank.nfc.BmlHostCardEmulatorService

object NfcPaymentUtil {

    fun checkAndProceed(context: Context, onReady: () -> Unit) {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        // A null default adapter means the device has no NFC support, so this dialog offers only
        // OK and no settings shortcut.
        if (adapter == null) {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.nfc_unsupported_title)
                .setMessage(R.string.nfc_unsupported_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        if (!adapter.isEnabled) {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.nfc_disabled_title)
                .setMessage(R.string.nfc_disabled_message)
                .setPositiveButton(R.string.nfc_open_settings) { _, _ ->
                    context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        // CardEmulation.getInstance needs a non-null adapter, so this check must stay after the
        // null check above.
        val cardEmu = CardEmulation.getInstance(adapter)
        if (!cardEmu.isDefaultServiceForCategory(
                ComponentName(context, BmlHostCardEmulatorService::class.java),
                CardEmulation.CATEGORY_PAYMENT
            )
        ) {
            // The app's own label is put into the message so the user knows which entry to choose
            // on the payment settings screen.
            val appLabel = context.applicationInfo.loadLabel(context.packageManager)
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.nfc_not_default_title)
                .setMessage(context.getString(R.string.nfc_not_default_message, appLabel))
                .setPositiveButton(R.string.nfc_payment_open_settings) { _, _ ->
                    context.startActivity(Intent(Settings.ACTION_NFC_PAYMENT_SETTINGS))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        // Choosing a dialog button never leads here, so after the user changes a setting the
        // caller has to call checkAndProceed again.
        onReady()
    }
}
