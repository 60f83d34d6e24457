package sh.sar.basedbank.util

/**
 * The "prefs" keys of the app lock. The onboarding configure page and the security settings write
 * them; LockActivity and the transfer confirmations read them.
 */
object SecurityPrefs {
    /** "pin" or "pattern"; always written and cleared together with CredentialStore's security hash. */
    const val METHOD = "security_method"
    /**
     * Unlock and transfer confirmation have separate biometric keys, so one can be on while the
     * other is off.
     */
    const val BIOMETRICS_UNLOCK = "biometrics_unlock"
    const val BIOMETRICS_TRANSFER_CONFIRM = "biometrics_transfer_confirm"
    const val BLOCK_SCREENSHOTS = "block_screenshots"
    /** Unlock as soon as the digits typed so far match, without pressing OK. */
    const val AUTO_UNLOCK_PIN = "auto_unlock_pin"
}
