package sh.sar.basedbank.api.models

// ── Contact Categories ────────────────────────────────────────────────────────

data class BankContactCategory(
    val id: String,
    val categoryName: String,
    val numBenef: Int,
)
