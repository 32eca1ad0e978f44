/*
 * Maps every item to a null key and ignores its argument.
 */
package us.calvozo.livelearn.ui

object HomeNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
