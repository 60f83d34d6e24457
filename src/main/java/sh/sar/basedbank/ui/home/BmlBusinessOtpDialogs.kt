/*
 * Each ask function turns a callback dialog into a suspending step: it suspends in
 * suspendCancellableCoroutine and hands cont to listener classes for the rows, cancel button and
 * back-press cancel, so activateWithBusinessOtp reads as straight-line code. The two network calls
 * run on Dispatchers.IO between the dialogs, while the dialogs are built and shown on the caller's
 * dispatcher, which Android requires to be the main thread. Cancelling the calling coroutine
 * dismisses whichever dialog is open.
 */
package sh.sar.basedbank.ui.home

import android.text.InputType
import android.util.TypedValue
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlLoginFlow
import sh.sar.basedbank.api.bml.BmlOtpChannel
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.models.BankAccount

// The business-OTP step of a BML profile activation, shared by the sign-in screen and the logins
// settings: the channel dialog, then the code dialog, on the BmlChannel*/BmlOtp* listeners.

/** Channel, then code, then OAuth; null when the user backs out of either dialog. */
internal suspend fun Fragment.activateWithBusinessOtp(
    flow: BmlLoginFlow,
    profile: BmlProfile,
    tag: String,
    channels: List<BmlOtpChannel>,
): Pair<BmlSession, List<BankAccount>>? {
    // Backing out of the channel dialog ends the activation before any OTP is requested, so
    // nothing is sent.
    val channel = askChannel(profile, channels) ?: return null
    // The code is requested before its dialog opens; if the request throws, the exception leaves
    // this function and the code dialog never shows.
    withContext(Dispatchers.IO) { flow.requestBusinessOtp(channel) }
    val code = askBusinessOtp(profile) ?: return null
    // The same channel goes back with the code, so the submission matches the request made above.
    return withContext(Dispatchers.IO) { flow.submitBusinessOtp(channel, code, profile, tag) }
}

/**
 * The dialog is created before the rows are added, so each row's click listener can hold the
 * dialog along with cont, the full list and its own index.
 */
private suspend fun Fragment.askChannel(profile: BmlProfile, channels: List<BmlOtpChannel>): String? =
    suspendCancellableCoroutine { cont ->
        val ctx = requireContext()
        val rows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(profile.name)
            .setMessage(R.string.label_send_the_otp_by)
            .setView(rows)
            .setNegativeButton(android.R.string.cancel, BmlChannelDismissListener(cont))
            .setOnCancelListener(BmlChannelCancelListener(cont))
            .create()
        // 24dp in pixels, for example 72px at density 3; rows get the full value at the sides and
        // half of it above and below.
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        // Resolves the theme's selectable background so each row gives touch feedback; its
        // resourceId is used below as a background resource.
        val ripple = TypedValue().also { ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }
        channels.forEachIndexed { i, channel ->
            rows.addView(TextView(ctx).apply {
                text = "${channel.description}\n${channel.masked}"
                setPadding(pad, pad / 2, pad, pad / 2)
                setBackgroundResource(ripple.resourceId)
                setOnClickListener(BmlChannelItemClickListener(dialog, cont, channels, i))
            })
        }
        // Registered before show, so cancelling the caller while the dialog is up dismisses it
        // instead of leaving it open.
        cont.invokeOnCancellation { dialog.dismiss() }
        dialog.show()
    }

/**
 * A number-only field in a dialog whose Verify button gets its real listener after show.
 */
private suspend fun Fragment.askBusinessOtp(profile: BmlProfile): String? =
    suspendCancellableCoroutine { cont ->
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.login_business_otp_code)
        }
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(profile.name)
            .setView(input)
            // Set again once shown, so a wrong length keeps the dialog open.
            .setPositiveButton(R.string.login_verify, null)
            .setNegativeButton(android.R.string.cancel, BmlOtpDismissListener(cont))
            .setOnCancelListener(BmlOtpCancelListener(cont))
            .create()
        cont.invokeOnCancellation { dialog.dismiss() }
        dialog.show()
        // getButton only returns the button once the dialog is shown, so this must follow show();
        // the listener replaces the default one, which would dismiss on any click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(BmlOtpSubmitListener(input, dialog, cont))
    }
