package sh.sar.basedbank.api.mfaisa

/** A logged-in M-Faisa session. */
data class MfaisaSession(
    val loginExchangeKey: String,
    val sessionTimeoutSec: Int,
    // Mobile number of the logged-in subscriber.
    val msisdn: String = "",
    // Subscriber id of the logged-in account.
    val subscriberId: String = "",
)
