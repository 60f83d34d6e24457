/*
 * Orders cards by login-tag rank and keeps input order among equal ranks.
 */
package sh.sar.basedbank.ui.home

internal fun sortCardsByRank(
    cards: List<CardItem>,
    tagRank: (String) -> Int,
): List<CardItem> {
    return cards.sortedBy { tagRank(it.loginTag) }
}
