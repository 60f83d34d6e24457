/*
 * One recently picked contact; RecentsCache dedupes by accountNumber and omits null optional
 * fields.
 */
package sh.sar.basedbank.util

data class RecentPick(
    val accountNumber: String,
    val displayName: String,
    val subtitle: String,
    val colorHex: String,
    val imageHash: String?,
    val isProfileImage: Boolean,
    val bank: String? = null,
)
