/*
 * Shows the tariffs page in a WebView with a theme-coloured header. On view creation it shows any
 * HTML cached in the activity's sPref at once, or a progress bar if there is none. It then always
 * calls updateInfo, which replaces the page with a fresh copy and caches it under TEXT_TARIFFS;
 * pull-to-refresh repeats that call. The header background opens with a circular reveal from the
 * activity's menuPosition after the first layout. Window insets are applied at creation and
 * through a callback that is added in onResume and removed in onPause under FRAGMENT_NAME.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener

import com.google.android.material.circularreveal.CircularRevealCompat

import ru.selrenia.s281140.taxiliusi.databinding.FragmentWebPageBinding

import kotlin.math.hypot

/**
 * The same key is used to add the offsets callback in onResume and remove it in onPause, so both
 * calls refer to one registration.
 */
private const val FRAGMENT_NAME = "FragmentTariffs"

class FragmentTariffs : FragmentWithWebView() {

    private var _binding: FragmentWebPageBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Set on every onCreateView before the refresh listener or updateInfo reads it; reading it
     * before the first onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var tariffsUrl: String

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // onDestroyView clears the binding, so every new view creation inflates a fresh layout.
        if (_binding == null) _binding = FragmentWebPageBinding.inflate(inflater, container, false)

        val language = getString(R.string.lang)
        // Built from the shared host, the localized lang string and page id 2; if lang resolves to
        // "en", this gives "<host>/?ajax&lang=en&id=2".
        tariffsUrl = "${ru.selrenia.s281140.taxiliusi.host}/?ajax&lang=${language}&id=2"

        val mainActivity = activity as MainActivity
        // Applies the current insets right away, because the update callback is only registered
        // later, in onResume.
        updateOffsets(mainActivity.windowOffsets)

        // Both colours are resolved once here, and the WebViewClient below captures textColor.
        val backgroundColor = ContextCompat.getColor(requireContext(), R.color.colorBackground)
        val textColor = ContextCompat.getColor(requireContext(), R.color.colorBackgroundText)

        binding.tvHeader.text = getString(R.string.main_menu_button_tariffs)

        binding.wvPage.setBackgroundColor(backgroundColor)
        // JavaScript must be enabled for the javascript: URL that onPageFinished loads to change
        // the body colour.
        binding.wvPage.settings.javaScriptEnabled = true
        binding.wvPage.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Force the page text color to match the app theme
                val textColorValue = Integer.toHexString(textColor and 0xffffff).padStart(6, '0')
                // The 0xffffff mask drops the alpha byte so only RGB reaches the CSS, padded to six
                // digits, e.g. 0xFF202020 gives "202020"; "important" lets it override the page's
                // own body color.
                view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"#$textColorValue\", \"important\");")
            }
        }

        // A swipe reruns the same request; updateInfo clears the refreshing spinner on both error
        // and result.
        binding.swipeRefreshPage.setOnRefreshListener {
            updateInfo(
                binding.wvPage,
                binding.pbPageLoad,
                binding.swipeRefreshPage,
                binding.tvNoConnection,
                binding.noConnection,
                tariffsUrl,
                TEXT_TARIFFS
            )
        }

        // The cached HTML from the last successful load; a missing or null value becomes an empty
        // string and counts as no cache.
        val rates = mainActivity.sPref.getString(TEXT_TARIFFS, "") ?: ""
        if (rates.isEmpty()) {
            // With nothing cached, the WebView stays GONE, which is the condition updateInfo
            // checks before showing the no-connection view.
            binding.wvPage.visibility = View.GONE
            binding.pbPageLoad.visibility = View.VISIBLE
        } else {
            // The cached page uses tariffsUrl as its base URL, so relative links and resources
            // resolve against the host.
            binding.wvPage.loadDataWithBaseURL(tariffsUrl, rates, "text/html", "UTF-8", null)
            binding.wvPage.visibility = View.VISIBLE
            binding.pbPageLoad.visibility = View.GONE
        }

        // Runs even when a cached page is shown; if it fails, that page stays visible and no error
        // appears.
        updateInfo(
            binding.wvPage,
            binding.pbPageLoad,
            binding.swipeRefreshPage,
            binding.tvNoConnection,
            binding.noConnection,
            tariffsUrl,
            TEXT_TARIFFS
        )

        // Deferred until the first pre-draw so that vHeaderBackground has a real width and height;
        // before layout both are 0 and the radius would be 0.
        OneShotPreDrawListener.add(binding.root) { animateStart() }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so they are not held after the view is destroyed.
        _binding = null
    }

    internal fun animateStart() {
        val mainActivity = activity as MainActivity
        val fabPosition = mainActivity.menuPosition
        // The radius is the header background's diagonal, so the circle covers the whole view when
        // its centre lies inside it; a 1080×300 view gives hypot ≈ 1120.9, which toInt truncates
        // to 1120.
        val endRadius =
                hypot(binding.vHeaderBackground.width.toDouble(), binding.vHeaderBackground.height.toDouble()).toInt()

        // menuPosition is passed as the circle centre, which createCircularReveal takes in
        // vHeaderBackground's own coordinates.
        val rippleAnimator = CircularRevealCompat.createCircularReveal(
            binding.vHeaderBackground,
            fabPosition.x.toFloat(),
            fabPosition.y.toFloat(),
            0f,
            endRadius.toFloat()
        )
        rippleAnimator.duration = 1000
        rippleAnimator.start()
    }

    /**
     * Reverse of animateStart: the circle shrinks from the diagonal to 0 and hides the header
     * background. It is not deferred, so it needs the view to be laid out already, and nothing in
     * this class calls it.
     */
    fun animateEnd() {
        val mainActivity = activity as MainActivity
        val fabPosition = mainActivity.menuPosition
        val startRadius =
                hypot(binding.vHeaderBackground.width.toDouble(), binding.vHeaderBackground.height.toDouble()).toInt()

        val rippleAnimator = CircularRevealCompat.createCircularReveal(
            binding.vHeaderBackground,
            fabPosition.x.toFloat(),
            fabPosition.y.toFloat(),
            startRadius.toFloat(),
            0f
        )
        rippleAnimator.duration = 1000
        rippleAnimator.start()
    }

    /**
     * Moves the header down by the top inset and sets the guidelines so content stays clear of the
     * system bars; the right inset is measured from the end edge.
     */
    private fun updateOffsets(offsets: Rect) {
        (binding.tvHeader.layoutParams as FrameLayout.LayoutParams).topMargin = offsets.top
        binding.gTopGuide.setGuidelineBegin(offsets.top)
        binding.gLeftGuide.setGuidelineBegin(offsets.left)
        binding.gRightGuide.setGuidelineEnd(offsets.right)
    }

    override fun onResume() {
        super.onResume()
        val mainActivity = activity as MainActivity
        updateOffsets(mainActivity.windowOffsets)
        // Registered only while the fragment is resumed, so inset changes made while it is visible
        // are applied again; keyboard offset changes are ignored.
        mainActivity.offsetsUpdatesCallbacks.addCallback(
            FRAGMENT_NAME,
            object : OffsetUpdates {
                override fun onOffsetsUpdate(offsets: Rect) {
                    updateOffsets(offsets)
                }

                override fun keyboardOffsetsChanged(offsets: Rect) {

                }
            })
    }

    override fun onPause() {
        super.onPause()
        val mainActivity = activity as MainActivity
        // Removed under the same name, so the activity stops calling into this fragment once it is
        // paused.
        mainActivity.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }

}
