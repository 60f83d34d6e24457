/*
 * Card action outcome: success flag plus server message, possibly empty.
 */
package sh.sar.basedbank.api.bml

data class BmlCardActionResult(val success: Boolean, val message: String)
