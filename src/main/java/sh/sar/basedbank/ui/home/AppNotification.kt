package sh.sar.basedbank.ui.home

/** A bank notification or MIB activity, as NotificationsCache stores it. */
data class AppNotification(
    val id: String,
    val bankType: String,
    val loginUserId: String,
    val group: String,
    val title: String,
    val message: String,
    val timestampMs: Long,
    val isRead: Boolean,
    val detailFields: List<Pair<String, String>>,
)
