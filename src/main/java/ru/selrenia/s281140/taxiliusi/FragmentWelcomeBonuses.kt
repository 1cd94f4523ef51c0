/*
 * Shows a welcome offer with a bonuses figure and two actions. newInstance stores the bonuses
 * string in the arguments, onCreate reads it back, and onCreateView substitutes it into the
 * welcome_message string and renders the result as HTML. "Later" asks MainActivity to close its
 * bottom sheet, and "Register" hands off to MainActivity's registration flow.
 */
package ru.selrenia.s281140.taxiliusi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import ru.selrenia.s281140.taxiliusi.databinding.FragmentWelcomeBonusesBinding

private const val ARG_BONUSES = "bonuses"

class FragmentWelcomeBonuses : Fragment() {

    private var _binding: FragmentWelcomeBonusesBinding? = null
    val binding
        get() = _binding!!

    /**
     * Stays null when there are no arguments; tvText then keeps the text set in the layout.
     */
    private var bonuses: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            bonuses = it.getString(ARG_BONUSES)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (_binding == null) _binding = FragmentWelcomeBonusesBinding.inflate(inflater, container, false)

        binding.bLater.setOnClickListener { (activity as MainActivity).closeMainBottomSheet() }

        // The value is substituted before HTML parsing, so markup in either the resource string or
        // bonuses is rendered.
        bonuses?.let { binding.tvText.text = HtmlCompat.fromHtml(getString(R.string.welcome_message, it), HtmlCompat.FROM_HTML_MODE_LEGACY) }

        binding.bRegister.setOnClickListener { (activity as MainActivity).registerFromWelcome() }

        return binding.root
    }

    companion object {
        @JvmStatic
        fun newInstance(bonuses: String) = FragmentWelcomeBonuses().apply {
            arguments = Bundle().apply {
                putString(ARG_BONUSES, bonuses)
            }
        }
    }
}
