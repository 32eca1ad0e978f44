/*
 * Adapts a per-item key function to an index-based one; an index outside items throws.
 */
package us.calvozo.livelearn

// Maps a list index to the key of the item at that index.
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
