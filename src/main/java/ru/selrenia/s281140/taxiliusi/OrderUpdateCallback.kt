/*
 * Receives a refreshed order, shows it if the fragment is resumed, and schedules the next refresh
 * after ORDER_UPDATE_PERIOD while the order is still active.
 */
package ru.selrenia.s281140.taxiliusi

import androidx.lifecycle.Lifecycle

class OrderUpdateCallback(
    private val fragment: FragmentOrder, private val currentOrder: Order
) : (Order?) -> Unit {

    override fun invoke(res: Order?) {
        fragment.apply {
            isUpdateInProgress = false
            // The in-progress flag is cleared before this check, so a non-resumed fragment can
            // start a refresh later; none is scheduled from here.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
            res?.let {
                orderShown = it
                updateInfo()
            }
            // Removing first keeps at most one refresh pending.
            handler.removeCallbacks(updateInfoRunnable)
            // Statuses 4 and 5 stop the periodic refresh
            when (currentOrder.status) {
                Order.STATUS_COMPLETE,
                Order.STATUS_CANCELED, -> { }
                else -> handler.postDelayed(updateInfoRunnable, ORDER_UPDATE_PERIOD)
            }
        }
    }

}
