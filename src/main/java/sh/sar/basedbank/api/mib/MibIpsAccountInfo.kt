package sh.sar.basedbank.api.mib

/** An IPS / alias / account-name lookup result; `bankBic` tells MIB, BML and other banks apart. */
data class MibIpsAccountInfo(
    val accountName: String,
    val accountNumber: String,
    val bankBic: String,
    val currency: String = ""
)
