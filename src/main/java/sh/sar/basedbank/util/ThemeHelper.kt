/*
 * Reads appearance settings from the private "prefs" shared preferences and turns them into an
 * accent seed color and theme overlays for an activity. applyAccent returns early when the "theme"
 * setting is "system" or missing. Otherwise it resolves the stored preset to a seed color. On
 * Android 12 and later it seeds Material dynamic colors from that color; on older versions it
 * picks a fixed style overlay per preset. Finally it adds a pitch-black overlay only when the
 * theme is "dark" and the pitch_black flag is also set.
 */
package sh.sar.basedbank.util

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set
import androidx.core.graphics.toColorInt
import com.google.android.material.color.DynamicColors
import com.google.android.material.color.DynamicColorsOptions
import sh.sar.basedbank.R

object ThemeHelper {

    /**
     * Values stored under "accent_preset"; any other stored string gets the blue seed color and
     * the blue overlay.
     */
    const val PRESET_BLUE = "blue"
    const val PRESET_RED = "red"
    const val PRESET_GREEN = "green"
    const val PRESET_CUSTOM = "custom"

    fun isSystemTheme(context: Context): Boolean =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .getString("theme", "system") == "system"

    fun getAccentPreset(context: Context): String =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .getString("accent_preset", PRESET_BLUE) ?: PRESET_BLUE

    /**
     * Returns null both when nothing is stored and when the stored string fails to parse as a
     * color, so callers can fall back to a default.
     */
    fun getCustomColor(context: Context): Int? {
        val hex = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .getString("accent_custom_color", null) ?: return null
        return try {
            hex.toColorInt()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * For example, PRESET_CUSTOM with an unparseable stored string yields "#3F65AD", the same seed
     * as blue.
     */
    fun presetSeedColor(context: Context, preset: String): Int = when (preset) {
        PRESET_RED -> "#D32F2F".toColorInt()
        PRESET_GREEN -> "#4CAF50".toColorInt()
        PRESET_CUSTOM -> getCustomColor(context) ?: "#3F65AD".toColorInt()
        else -> "#3F65AD".toColorInt()
    }

    fun isPitchBlackEnabled(context: Context): Boolean =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .getBoolean("pitch_black", false)

    fun applyAccent(activity: AppCompatActivity) {
        if (isSystemTheme(activity)) return
        val preset = getAccentPreset(activity)
        val seed = presetSeedColor(activity, preset)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The seed is painted into a single pixel so that the content-based source derives the
            // whole color scheme from that one color.
            val colorBitmap = createBitmap(1, 1).also { it[0, 0] = seed }
            DynamicColors.applyToActivityIfAvailable(
                activity,
                DynamicColorsOptions.Builder()
                    .setContentBasedSource(colorBitmap)
                    .build()
            )
        } else {
            // The custom preset falls to the blue overlay here, because fixed overlays cannot
            // carry an arbitrary color.
            val overlayResId = when (preset) {
                PRESET_RED -> R.style.ThemeOverlay_Accent_Orange
                PRESET_GREEN -> R.style.ThemeOverlay_Accent_Green
                else -> R.style.ThemeOverlay_Accent_Blue
            }
            activity.theme.applyStyle(overlayResId, true)
        }

        val prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // Reads the raw settings instead of calling isPitchBlackEnabled, because the overlay also
        // requires the theme to be explicitly "dark".
        if (prefs.getString("theme", "system") == "dark" && prefs.getBoolean("pitch_black", false)) {
            activity.theme.applyStyle(R.style.ThemeOverlay_PitchBlack, true)
        }
    }
}
