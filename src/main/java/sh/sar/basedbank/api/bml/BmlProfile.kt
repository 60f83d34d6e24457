/*
 * Holds one BML profile's id, name and types; autoActivated defaults false.
 */
package sh.sar.basedbank.api.bml

data class BmlProfile(
    val profileId: String,
    val name: String,
    val type: String,
    val profileType: String,
    val autoActivated: Boolean = false,
)
