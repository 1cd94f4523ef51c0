/*
 * Fills a share screen from data held by MainActivity. The city's partner bonus is formatted with
 * its currency into an HTML description. The editable message is prefilled from the taxi info, and
 * a referral link is built from the user's referrer value. Pressing share sends the message text,
 * as edited at that moment, together with the link. Any part whose source data is null is left
 * with its layout default.
 */
package ru.selrenia.s281140.taxiliusi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import java.text.DecimalFormat
import ru.selrenia.s281140.taxiliusi.databinding.FragmentShareDialogBinding

class FragmentShareDialog : Fragment() {

    private var _binding: FragmentShareDialogBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (_binding == null)
            _binding = FragmentShareDialogBinding.inflate(inflater, container, false)

        val mActivity = activity as MainActivity
        // Formats up to two decimals and drops trailing zeros: 5.0 gives "5", 2.5 gives "2.5" and
        // 1.256 gives "1.26".
        val decimalFormat = DecimalFormat("0.##")
        mActivity.taxiInfo?.let {
            it.currentCity?.let { city ->
                val bonuses: String = decimalFormat.format(city.partner_bonuses)
                // An unknown currency shows the number alone, USD puts the currency text before
                // it, and every other currency puts it after. For example, bonuses of 5.0 give "5"
                // followed by a space and the currency text.
                val bonusesText: String = when (city.currency) {
                    Currency.UNKNOWN -> {
                        decimalFormat.format(city.partner_bonuses)
                    }
                    Currency.USD -> {
                        "${city.currency.toString(requireContext())} $bonuses"
                    }
                    else -> {
                        "$bonuses ${city.currency.toString(requireContext())}"
                    }
                }
                // The resource string is filled with the bonus text and then parsed as HTML, so
                // markup inside the resource is rendered.
                binding.tvDescription
                    .text = HtmlCompat.fromHtml(
                    getString(
                        R.string.referrer_message,
                        bonusesText
                    ), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            }
            // This is set whenever taxi info exists, even when no current city is set.
            binding.etMessage.setText(it.share_message)
        }
        // The link is null when there is no user info; then the link view keeps its default text
        // and pressing share does nothing.
        val link = mActivity.userInfo?.let{
            val link = "${ru.selrenia.s281140.taxiliusi.host}/?referrer=${it.referrer}"
            binding.tvLink.text = HtmlCompat.fromHtml("<u>$link</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            link
        }
        binding.bShare.setOnClickListener {
            // The message is read at click time, so the user's edits are included.
            link?.let {
                // Sends the message, then the link on the next line.
                mActivity.shareApplicationIntent("${binding.etMessage.text}\n$link")
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
