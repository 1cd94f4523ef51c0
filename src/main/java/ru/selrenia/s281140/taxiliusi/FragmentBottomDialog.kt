/*
 * Builds a message with up to three buttons from constructor values. Each button gets its title,
 * is hidden when that title is blank, and on click runs its action if one was given.
 */
package ru.selrenia.s281140.taxiliusi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.selrenia.s281140.taxiliusi.databinding.FragmentBottomDialogBinding

class FragmentBottomDialog(
    private val message: String,
    private val positiveButtonTitle: String,
    private val positiveAction: (() -> Unit)?,
    private val negativeButtonTitle: String,
    private val negativeAction: (() -> Unit)?,
    private val neutralButtonTitle: String,
    private val neutralAction: (() -> Unit)?
) : Fragment() {
    private var _binding: FragmentBottomDialogBinding? = null
    private val binding: FragmentBottomDialogBinding  get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // _binding is never cleared in this class, so a later onCreateView returns the view
        // inflated the first time.
        if (_binding == null)
            _binding = FragmentBottomDialogBinding.inflate(inflater, container, false)

        binding.message.text = message

        binding.bPositive.apply {
            text = positiveButtonTitle
            // A blank title, whether empty or only spaces, hides the button. A visible button
            // whose action is null does nothing when tapped.
            visibility = if (positiveButtonTitle.isBlank()) View.GONE else View.VISIBLE
            setOnClickListener {
                positiveAction?.invoke()
            }
        }

        binding.bNegative.apply {
            text = negativeButtonTitle
            visibility = if (negativeButtonTitle.isBlank()) View.GONE else View.VISIBLE
            setOnClickListener {
                negativeAction?.invoke()
            }
        }

        binding.bNeutral.apply {
            text = neutralButtonTitle
            visibility = if (neutralButtonTitle.isBlank()) View.GONE else View.VISIBLE
            setOnClickListener {
                neutralAction?.invoke()
            }
        }

        return binding.root
    }

}
