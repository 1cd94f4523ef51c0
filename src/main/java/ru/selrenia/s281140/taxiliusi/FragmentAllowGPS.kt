/*
 * Shows a yes/no prompt about location; either answer closes the main bottom sheet.
 */
package ru.selrenia.s281140.taxiliusi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.selrenia.s281140.taxiliusi.databinding.GpsRequestBinding

class FragmentAllowGPS : Fragment() {
    private var _binding: GpsRequestBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates only when no view is held; onDestroyView clears it again.
        if (_binding == null)
            _binding = GpsRequestBinding.inflate(inflater, container, false)

        val mainActivity = activity as MainActivity

        binding.bYes.setOnClickListener {
            // Location updates are requested before the sheet is closed; the No button skips this
            // step.
            mainActivity.tryToEnablePreciseLocationUpdates(false, true)
            mainActivity.closeMainBottomSheet()
        }

        binding.bNo.setOnClickListener {
            mainActivity.closeMainBottomSheet()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
