/*
 * Stateless singleton function that ignores its argument and always returns null.
 */
package us.calvozo.livelearn

// Default content type for list items: none.
object ItemContentTypeNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
