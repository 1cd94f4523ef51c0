/*
 * Shows a loading screen over a blurred map while MainActivity fetches taxi info, switching among
 * loading, error and offline layouts. While the fragment is resumed it listens to the activity's
 * connectivity checker and window offsets: a connection starts a fetch, and a disconnect shows the
 * offline layout. The infoIsLoading flag lets only one request run even when resume, reconnect and
 * the retry button all trigger one.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager

import ru.selrenia.s281140.taxiliusi.databinding.FragmentFirstLoadingBinding

/**
 * This is the key under which the offsets callback is added in onResume and removed in onPause.
 */
private const val FRAGMENT_NAME = "FragmentFirstLoading"

class FirstLoadingFragment : Fragment(), OffsetUpdates {
    private var _binding: FragmentFirstLoadingBinding? = null
    private val binding get() = _binding!!
    private var currentState: SceneState? = null
    /**
     * Stays true from the start of a request until its result arrives, so a second trigger during
     * that time is ignored.
     */
    private var infoIsLoading = false

    private val networkStatusCallback = object : ConnectivityChecker.NetworkStatus {
        override fun onConnected() {
            requestTaxiInfo()
        }

        override fun onDisconnect() {
            switchSceneState(SceneState.OFFLINE)
        }

        override fun onManualDisconnect() {
            switchSceneState(SceneState.OFFLINE)
        }
    }

    private enum class SceneState {
        LOADING, ERROR, OFFLINE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // An existing binding is reused instead of being inflated again.
        if (_binding == null) {
            _binding = FragmentFirstLoadingBinding.inflate(inflater, container, false)
        }

        binding.bRetry.setOnClickListener {
            requestTaxiInfo()
        }

        val bmp = BitmapFactory.decodeResource(resources, R.drawable.blurred_map)
        binding.ivBG.image = bmp

        return binding.root
    }

    /**
     * The constraint set is cloned from the current layout and changes the visibility of six
     * views. beginDelayedTransition must run before applyTo so the change is animated. The retry
     * button is visible in both the error and offline states.
     */
    private fun switchSceneState(newState: SceneState) {
        val cs = ConstraintSet()
        cs.clone(binding.root)
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup)
        when (newState) {
            SceneState.LOADING -> {
                cs.setVisibility(R.id.tvLoading, View.VISIBLE)
                cs.setVisibility(R.id.pbIndicator, View.VISIBLE)
                cs.setVisibility(R.id.tvErrorMessage, View.GONE)
                cs.setVisibility(R.id.tvOfflineTitle, View.GONE)
                cs.setVisibility(R.id.tvOfflineMessage, View.GONE)
                cs.setVisibility(R.id.bRetry, View.GONE)
            }

            SceneState.ERROR -> {
                cs.setVisibility(R.id.tvLoading, View.GONE)
                cs.setVisibility(R.id.pbIndicator, View.GONE)
                cs.setVisibility(R.id.tvErrorMessage, View.VISIBLE)
                cs.setVisibility(R.id.tvOfflineTitle, View.GONE)
                cs.setVisibility(R.id.tvOfflineMessage, View.GONE)
                cs.setVisibility(R.id.bRetry, View.VISIBLE)
            }

            SceneState.OFFLINE -> {
                cs.setVisibility(R.id.tvLoading, View.GONE)
                cs.setVisibility(R.id.pbIndicator, View.GONE)
                cs.setVisibility(R.id.tvErrorMessage, View.GONE)
                cs.setVisibility(R.id.tvOfflineTitle, View.VISIBLE)
                cs.setVisibility(R.id.tvOfflineMessage, View.VISIBLE)
                cs.setVisibility(R.id.bRetry, View.VISIBLE)
            }
        }
        currentState = newState
        cs.applyTo(binding.root)
    }

    private fun requestTaxiInfo() {
        if (infoIsLoading) {
            return
        }
        infoIsLoading = true
        switchSceneState(SceneState.LOADING)
        (activity as MainActivity).requestTaxiInfo(object : MainActivity.RequestTaxiInfoResult {
            override fun result(is_ok: Boolean) {
                if (!is_ok) {
                    switchSceneState(SceneState.ERROR)
                }
                infoIsLoading = false
            }
        })
    }

    /**
     * The current offsets are applied at once, so the guidelines are right before any later update
     * arrives. The online flag decides whether to fetch or to show the offline layout.
     */
    override fun onResume() {
        super.onResume()
        val mainActivity = activity as MainActivity
        mainActivity.connectivityChecker.addNetworkCallback(networkStatusCallback)
        onOffsetsUpdate(mainActivity.windowOffsets)
        mainActivity.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, this)
        if (online) {
            requestTaxiInfo()
        } else {
            switchSceneState(SceneState.OFFLINE)
        }
    }

    /**
     * This undoes exactly the two registrations made in onResume, using the same FRAGMENT_NAME
     * key.
     */
    override fun onPause() {
        super.onPause()
        val mainActivity = activity as MainActivity
        mainActivity.connectivityChecker.removeNetworkCallback(networkStatusCallback)
        mainActivity.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        (activity as MainActivity).hideSystemUI()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The guidelines inset the content by the window offsets; for example, offsets.top of 48 px
     * places the top guide 48 px from the top edge.
     */
    override fun onOffsetsUpdate(offsets: Rect) {
        binding.gTopGuide.setGuidelineBegin(offsets.top)
        binding.gBottomGuide.setGuidelineEnd(offsets.bottom)
        binding.gRightGuide.setGuidelineEnd(offsets.right)
        binding.gLeftGuide.setGuidelineBegin(offsets.left)
    }

    /**
     * Keyboard offsets do not affect this screen.
     */
    override fun keyboardOffsetsChanged(offsets: Rect) {}
}
