/*
 * Input for LeaveFeedbackActivityContract: an order, a lateness flag and a feedback value.
 */
package ru.selrenia.s281140.taxiliusi

data class LeaveFeedbackData(
    val order: Order,
    val isLate: Boolean,
    val feedback: Int
)
