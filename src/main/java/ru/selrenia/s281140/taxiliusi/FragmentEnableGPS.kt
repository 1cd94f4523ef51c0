/*
 * A prompt with two buttons that both close the activity's main bottom sheet; "yes" first asks
 * MainActivity to enable GPS. The binding is cleared in onDestroyView, so a later onCreateView
 * inflates a fresh one.
 */
package ru.selrenia.s281140.taxiliusi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.selrenia.s281140.taxiliusi.databinding.FragmentEnableGpsBinding

class FragmentEnableGPS : Fragment() {

    private var _binding: FragmentEnableGpsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (_binding == null) {
            _binding = FragmentEnableGpsBinding.inflate(inflater, container, false)
        }

        val act = activity as MainActivity

        binding.bYes.setOnClickListener {
            act.enableGPS()
            act.closeMainBottomSheet()
        }
        binding.bNo.setOnClickListener {
            act.closeMainBottomSheet()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

}
