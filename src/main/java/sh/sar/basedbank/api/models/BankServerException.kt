package sh.sar.basedbank.api.models

// ── Exceptions ────────────────────────────────────────────────────────────────

class BankServerException(val bankName: String) : Exception("Server error from $bankName")
