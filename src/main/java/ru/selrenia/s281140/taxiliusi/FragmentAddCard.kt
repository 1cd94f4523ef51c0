/*
 * Shows a card-adding web page in a WebView. On resume it asks getAddCardURL for a gateway link
 * and loads it, or shows an error with a retry button if that fails. The nested web client checks
 * each started page, and once the URL reaches the end of the flow it adds a placeholder card to
 * the activity's user info and navigates back. Layout guides follow the activity's window and
 * keyboard offsets through a callback that is added in onResume and removed in onPause.
 */
package ru.selrenia.s281140.taxiliusi

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import ru.selrenia.s281140.taxiliusi.databinding.FragmentAddCardBinding

private const val FRAGMENT_NAME = "FragmentAddCard"

class FragmentAddCard : Fragment() {
    private var _binding: FragmentAddCardBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _binding and before the next onCreateView
     * inflates it again.
     */
    private val binding: FragmentAddCardBinding get() = _binding!!

    class MyWebViewClient(val activity: MainActivity) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

        }

        /**
         * Runs for every page the WebView starts loading, so the finish check sees each URL the
         * flow passes through.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("SELRENIA", "Sberbank url: $url")
            // Gateway finished: show a pending card and leave the screen
            if (url.contains("finish.html") || url.contains("www.sberbank.ru")) {
                // The placeholder has id "-1" and the card-adding label. If userInfo or its cards
                // list is null, no card is added, but onBackPressed still runs.
                activity.userInfo?.cards?.add(CardInfo("-1", activity.getString(R.string.card_adding), CardType.OTHER, "", 0, 0, true))
                activity.onBackPressed()
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates only when no view is held; onDestroyView clears it, so each new view cycle gets
        // fresh bindings.
        if (_binding == null)
            _binding = FragmentAddCardBinding.inflate(inflater, container, false)

        val mainActivity = activity as MainActivity

        binding.wvAddCard.settings.javaScriptEnabled = true

        val webViewClient = MyWebViewClient(mainActivity)
        val webChromeClient = WebChromeClient()

        binding.wvAddCard.webViewClient = webViewClient
        binding.wvAddCard.webChromeClient = webChromeClient

        binding.bRetry.setOnClickListener {
            getGatewayURL()
        }

        updateOffsets(mainActivity.windowOffsets)

        // Must follow updateOffsets, which resets the bottom guide to 0; in the other order the
        // keyboard offset would be lost.
        binding.gBottomGuide.setGuidelineEnd(mainActivity.keyboardOffsets.bottom)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        val act = activity as MainActivity
        updateOffsets(act.windowOffsets)
        // Paired with the removal in onPause under the same FRAGMENT_NAME key, so offset updates
        // reach the layout only while the screen is resumed.
        act.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : OffsetUpdates {
            override fun onOffsetsUpdate(offsets: Rect) {
                updateOffsets(offsets)
            }

            override fun keyboardOffsetsChanged(offsets: Rect) {
                // Only the part of the keyboard offset beyond the window inset lifts the guide: a
                // keyboard bottom of 900 with a window bottom of 120 gives 780, and 100 against
                // 120 gives 0.
                val bottom = if (offsets.bottom > act.windowOffsets.bottom) offsets.bottom - act.windowOffsets.bottom else 0
                binding.gBottomGuide.setGuidelineEnd(bottom)
            }
        })

        // Called on every resume, but once a URL has been loaded, isLinkRequested makes later
        // calls return at once.
        getGatewayURL()
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }

    /**
     * Set only when a gateway URL arrives and is loaded; a failed request leaves it false, so the
     * retry button can ask again.
     */
    private var isLinkRequested = false

    @SuppressLint("SetJavaScriptEnabled")
    private fun getGatewayURL() {
        if (isLinkRequested)
            return
        binding.tvError.visibility = View.GONE
        binding.bRetry.visibility = View.GONE
        binding.pdProgress.visibility = View.VISIBLE
        val mainActivity = activity as MainActivity
        val city = mainActivity.taxiInfo?.currentCity ?: return
        val user = mainActivity.userInfo ?: return

        val lang = getString(R.string.lang)
        // A null url with code -1 logs the user out and leaves. Any other null url shows the
        // message, or "?" when the message is null, together with the retry button.
        getAddCardURL(lang, city.id, user.phone, user.auth_dev_id, user.auth_key) { url, message, code ->
            binding.pdProgress.visibility = View.GONE


            if (url == null) {
                if (code != null && code == -1) {
                    mainActivity.logoutUser()
                    mainActivity.onBackPressed()
                }
                else {
                    binding.tvError.showAnimated()
                    binding.bRetry.showAnimated()
                    binding.tvError.text = getString(R.string.pd_add_card_error, message ?: "?")
                }
            }
            else {
                isLinkRequested = true
                binding.wvAddCard.loadUrl(url)
            }

        }
    }

    private fun updateOffsets(offsets: Rect) {
        (binding.tvHeader.layoutParams as FrameLayout.LayoutParams).let { lp ->
            lp.topMargin = offsets.top
        }
        binding.gTopGuide.setGuidelineBegin(offsets.top)
        binding.gBottomGuide.setGuidelineEnd(0)
        binding.gLeftGuide.setGuidelineBegin(offsets.left)
        binding.gRightGuide.setGuidelineEnd(offsets.right)
    }
}
