/*
 * Lets the user send a promo code through activatePromoCode and shows the outcome under the input
 * field. A tap clears the previous error and success text and shows progress. The callback then
 * turns the numeric result code into either a success text with the bonuses and cards granted, or
 * an error on the input layout. Code 1 refreshes the user info from the server and code -1 logs
 * the user out, whether or not the view still exists.
 */
package ru.selrenia.s281140.taxiliusi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.selrenia.s281140.taxiliusi.databinding.FragmentAddPromoBinding

class FragmentAddPromo : Fragment() {
    private var _binder: FragmentAddPromoBinding? = null
    private val binder get() = _binder!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates only when no view is held; onDestroyView clears _binder, so a new view cycle
        // inflates again.
        if (_binder == null)
            _binder = FragmentAddPromoBinding.inflate(inflater, container, false)

        val mainActivity = activity as MainActivity

        // Does nothing without a signed-in user, phone, auth key and a non-blank code, so no
        // request starts with missing data.
        binder.bSend.setOnClickListener {
            val lang = getString(R.string.lang)
            val user = mainActivity.userInfo ?: return@setOnClickListener
            val phone = user.phone ?: return@setOnClickListener
            val key = mainActivity.userInfo?.auth_key ?: return@setOnClickListener
            val code = binder.etCode.text.toString()
            if (code.isBlank())
                return@setOnClickListener
            binder.pbPromo.visibility = View.VISIBLE
            binder.tilCode.error = null
            binder.tvSuccess.visibility = View.GONE
            activatePromoCode(lang, phone, mainActivity.devID, key, code) { resultCode, bonuses, cards ->
                // Once the screen is left there is nothing to show the result in, but the account
                // still follows it.
                if (_binder == null) {
                    if (resultCode == 1) mainActivity.updateUserInfoFromServer() else if (resultCode == -1) mainActivity.logoutUser()
                    return@activatePromoCode
                }
                binder.pbPromo.visibility = View.INVISIBLE
                if (resultCode == 1) {
                    binder.etCode.setText(null)
                    val message = getString(R.string.am_enter_promo_ok, bonuses, cards)
                    binder.tvSuccess.text = message
                    binder.tvSuccess.visibility = View.VISIBLE
                    mainActivity.updateUserInfoFromServer()
                }
                else {
                    // Each listed code has its own text. -1 also logs the user out, 0 shows the
                    // common network error, and any other value, -4 included, falls back to the
                    // err_4 text.
                    val err = when(resultCode) {
                        -1 -> {
                            mainActivity.logoutUser()
                            getString(R.string.am_enter_promo_err_1)
                        }
                        -2 -> getString(R.string.am_enter_promo_err_2)
                        -3 -> getString(R.string.am_enter_promo_err_3)
                        -5 -> getString(R.string.am_enter_promo_err_5)
                        -6 -> getString(R.string.am_enter_promo_err_6)
                        -7 -> getString(R.string.am_enter_promo_err_7)
                        -8 -> getString(R.string.am_enter_promo_err_8)
                        -9 -> getString(R.string.am_enter_promo_err_9)
                        -10 -> getString(R.string.am_enter_promo_err_10)
                        0 -> getString(R.string.common_network_error)
                        else -> getString(R.string.am_enter_promo_err_4)
                    }
                    binder.tilCode.error = err
                }
            }
        }

        return binder.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binder = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, not only the first time it opens.
        focus(binder.etCode, activity)
    }
}
