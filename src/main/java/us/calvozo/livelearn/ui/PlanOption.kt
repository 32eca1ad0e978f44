/*
 * Describes one plan choice: a month count, an amount and its currency.
 */
package us.calvozo.livelearn.ui

private data class PlanOption(
    val months: Int,
    val amount: Long,
    val currency: String,
)
