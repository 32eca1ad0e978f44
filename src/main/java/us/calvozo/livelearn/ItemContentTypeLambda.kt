/*
 * Looks up items[index] and returns its content type; an out-of-range index throws.
 */
package us.calvozo.livelearn

class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
