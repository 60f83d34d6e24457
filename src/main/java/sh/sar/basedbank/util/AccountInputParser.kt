package sh.sar.basedbank.util

object AccountInputParser {

    /**
     * Normalizes a raw account identifier string for API submission.
     * Strips spaces and the international phone prefix.
     */
    fun normalize(input: String): String {
        var normalized = input.replace(" ", "")

        // Try to strip international phone prefix
        val afterPlus = when {
            normalized.startsWith("+960") -> normalized.removePrefix("+960")
            normalized.startsWith("960") -> normalized.removePrefix("960")
            else -> null
        }

        // Strips the country code only when exactly seven digits remain, so "9601234567" becomes
        // "1234567" but longer numbers keep their prefix.
        if (afterPlus != null && Regex("^\\d{7}$").matches(afterPlus)) {
            normalized = afterPlus
        }

        return normalized
    }

    /**
     * Detects the type of account identifier from the input string.
     */
    fun detect(input: String): InputType {
        val trimmed = input.trim()
        return when {
            // Checked by length first: 17 digits starting with 9 is MIB, 13 starting with 7 is
            // BML, so a seven-digit 7 or 9 number falls through to PHONE.
            Regex("^9\\d{16}$").matches(trimmed) -> InputType.MIB_ACCOUNT
            Regex("^7\\d{12}$").matches(trimmed) -> InputType.BML_ACCOUNT
            Regex("^[79]\\d{6}$").matches(trimmed) -> InputType.PHONE
            Regex("^[Aa]\\d{6}$").matches(trimmed) -> InputType.NATIONAL_ID
            // Any string containing "@" counts as email; no further format check is made.
            trimmed.contains("@") -> InputType.EMAIL
            else -> InputType.UNKNOWN
        }
    }

    enum class InputType {
        MIB_ACCOUNT, BML_ACCOUNT, PHONE, NATIONAL_ID, EMAIL, UNKNOWN
    }
}
