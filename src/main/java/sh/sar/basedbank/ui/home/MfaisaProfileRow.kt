/*
 * Value pairing a label with pocket ids; equality compares both fields.
 */
package sh.sar.basedbank.ui.home

data class MfaisaProfileRow(val label: String, val pocketIds: Set<String>)
