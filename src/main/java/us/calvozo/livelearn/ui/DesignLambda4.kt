/*
 * Wraps the arguments of one DesignContent call in an object that the composition runtime can
 * invoke again, supplying only a Composer and an Int.
 */
package us.calvozo.livelearn.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposition lambda: calls the composable again with its captured arguments.
class DesignLambda4(
    val value: String,
    val label: String,
    val onValueChange: (Any?) -> Any?,
    val placeholder: String,
    val keyboardType: Int,
    val imeAction: Int,
    val icon: ImageVector,
    val isPassword: Boolean,
    val onAction: () -> Any?,
    val trailingContent: (Any?, Any?) -> Any?,
    val autofillTypes: List<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Any?, Any?) -> Any? {
    /**
     * The first argument must be a Composer and the second an Int, or the casts throw
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        DesignContent(value, label, onValueChange, placeholder, keyboardType, imeAction, icon, isPassword, onAction, trailingContent, autofillTypes, changed, changed1, defaults, p1 as Composer, p2 as Int)
}
