/*
 * Maps two MIB product names to short labels, case-insensitively.
 */
package sh.sar.basedbank.util

/** Normalizes MIB product labels. */
object MibAccountParser {

    /**
     * Unknown names come back trimmed but otherwise unchanged.
     */
    fun productLabel(raw: String): String =
        when (raw.trim().uppercase()) {
            "SAVING ACCOUNT" -> "Savings"
            "CURRENT ACCOUNT" -> "Current"
            else -> raw.trim()
        }
}
