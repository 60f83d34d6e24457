package sh.sar.basedbank

import androidx.appcompat.app.AppCompatActivity

/** The app lock: the stored PIN or pattern, or biometrics, before anything else shows. */
class LockActivity : AppCompatActivity() {
    companion object {
        /** Set by HomeActivity's autolock: unlocking then only returns to the screen underneath. */
        const val EXTRA_RELOCK = "relock"
    }
}
