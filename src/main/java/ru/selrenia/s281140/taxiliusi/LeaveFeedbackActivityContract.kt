/*
 * Opens ExternalDialogsActivity in its ride-finished mode to collect feedback on the order given
 * in LeaveFeedbackData, and turns the returned result into an Int or null.
 */
package ru.selrenia.s281140.taxiliusi

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

class LeaveFeedbackActivityContract : ActivityResultContract<LeaveFeedbackData, Int?>() {
    override fun createIntent(context: Context, input: LeaveFeedbackData): Intent {
        return Intent(context, ExternalDialogsActivity::class.java).also {
            intent ->

            intent.putExtra("Type", ExternalDialogsActivity.D_RIDE_FINISHED)
            // The total is sent as "0" together with is_only_feedback set to true.
            intent.putExtra("order_total", "0")
            intent.putExtra("is_only_feedback", true)
            intent.putExtra("order_id", input.order.id)


            intent.putExtra("additional_feedback", input.order.feedback.info)

            // The fail reasons are turned into an IntArray so they can travel as an Intent extra.
            intent.putExtra("fail_reasons", input.order.feedback.fails.toIntArray())

            intent.putExtra("ban_driver", input.order.feedback.ban_driver)

            // When isLate is true, the dialog is read-only and shows the order's stored feedback;
            // otherwise it is editable and filled in with input.feedback.
            if (input.isLate) {
                intent.putExtra("read_only", true)
                intent.putExtra("feedback", input.order.feedback.feedback)
            }
            else {
                intent.putExtra("read_only", false)
                intent.putExtra("feedback", input.feedback)
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

    /**
     * Gives the "feedback" Int extra (0 if absent) only on RESULT_OK with a non-null intent; any
     * other outcome yields null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Int? {
        return if (resultCode == Activity.RESULT_OK && intent != null) {
            intent.getIntExtra("feedback", 0)
        } else null
    }
}
