/*
 * Handles the result of an order action. With no error the order is marked canceled, the bottom
 * sheet closes and the info refreshes. Code 1 logs the user out and goes back, and any other error
 * is shown as a toast.
 */
package ru.selrenia.s281140.taxiliusi

import android.widget.Toast

class OrderActionCallback(
    private val act: MainActivity,
    private val fragment: FragmentOrder
) : (String?, Int?) -> Unit {

    override fun invoke(error: String?, code: Int?) {
        when {
            error == null -> {
                act.closeMainBottomSheet()
                fragment.orderShown?.status = Order.STATUS_CANCELED
                fragment.updateInfo()
            }
            code == 1 -> {
                act.logoutUser()
                act.onBackPressed()
            }
            else -> Toast.makeText(fragment.requireContext(), error, Toast.LENGTH_LONG).show()
        }
    }

}
