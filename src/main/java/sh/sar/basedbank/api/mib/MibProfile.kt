/*
 * Immutable record of one MIB profile's identifiers, name, types and colour; only customerImage
 * may be null.
 */
package sh.sar.basedbank.api.mib

data class MibProfile(
    val profileId: String,
    val customerProfileId: String,
    val annexId: String,
    val customerId: String,
    val name: String,
    val cifType: String,
    val profileType: String,
    val color: String,
    val customerImage: String?
)
