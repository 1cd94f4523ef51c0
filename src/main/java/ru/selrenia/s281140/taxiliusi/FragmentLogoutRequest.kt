/*
 * A logout prompt whose single button hands logout to MainActivity. Its binding is public, and
 * reading it throws once the view is destroyed, because onDestroyView nulls it.
 */
package ru.selrenia.s281140.taxiliusi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.selrenia.s281140.taxiliusi.databinding.FragmentLogoutRequestBinding

class FragmentLogoutRequest : Fragment() {

    private var _binding: FragmentLogoutRequestBinding? = null
    val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (_binding == null)
            _binding = FragmentLogoutRequestBinding.inflate(inflater, container, false)

        val act = activity as MainActivity

        binding.bLogout.setOnClickListener {
            // No bottom sheet is closed here, unlike the GPS prompt; whatever follows logout is
            // left to logoutUser.
            act.logoutUser()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

}
