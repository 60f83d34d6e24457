/*
 * Turns raw BML product names into short labels, mapping known names to fixed labels and
 * title-casing anything else.
 */
package sh.sar.basedbank.util

object BmlDashboardParser {
    /** Maps a BML product name to a short label. */
    fun productLabel(raw: String): String {
        // Matching ignores case and surrounding spaces.
        val u = raw.trim().uppercase()
        return when (u) {
            "CURRENT ACCOUNT(BUSINESS)" -> "Current"
            "SAVINGS ACCOUNT" -> "Savings"
            "WADIAH BUSINESS CURRENT ACCOUNT" -> "Islamic Current"
            "WADIAH RETAIL CURRENT ACCOUNT" -> "Islamic Current"
            "CURRENT ACCOUNT(PERSONAL)" -> "Current"
            "CURRENT ACCOUNT" -> "Current"
            "BML ISLAMIC SAVINGS ACCOUNT" -> "Islamic Savings"
            else -> toTitleCase(raw)
        }
    }

    /** Converts a string to Title Case. */
    fun toTitleCase(input: String): String {
        // Splitting on single spaces keeps empty words, so "MY  PLAN" becomes "My  Plan".
        return input.trim().lowercase().split(" ").joinToString(" ") { word ->
            if (word.isNotEmpty()) word[0].uppercaseChar() + word.substring(1) else word
        }
    }
}
