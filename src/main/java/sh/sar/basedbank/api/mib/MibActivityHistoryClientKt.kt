@file:JvmName("MibActivityHistoryClientKt")

package sh.sar.basedbank.api.mib

/**
 * Base URL for the WebView endpoints; request paths are appended directly after it.
 */
internal const val MIB_WV_URL = "https://faisamobilex-wv.mib.com.mv"

/** Activity types skipped when building notifications. */
internal val SKIP_TYPES = setOf("Switch Profile", "Log in")
