/*
 * Shows two server pages, the terms and the privacy text, in two WebViews switched by a tab bar,
 * and plays a circular reveal on the header. In onCreateView, any text cached in the activity's
 * preferences is shown at once, or a progress bar if there is none, and then updateInfo is asked
 * for both pages. Swipe-to-refresh repeats that request for one page. Both pages share one
 * no-connection view. Window insets come from the hosting MainActivity: they are applied once when
 * the view is built, then again each time the activity reports new offsets between onResume and
 * onPause.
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
import com.google.android.material.tabs.TabLayout
import ru.selrenia.s281140.taxiliusi.databinding.FragmentRulesBinding

/**
 * The key under which the offsets callback is registered in onResume and removed in onPause, so
 * the two calls must use the same value.
 */
private const val FRAGMENT_NAME = "FragmentRules"

class FragmentRules : FragmentWithWebView() {

    private var _binding: FragmentRulesBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Both URLs are assigned in onCreateView before any listener that reads them can run.
     */
    private lateinit var termsUrl: String
    private lateinit var privacyUrl: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // onDestroyView sets the binding back to null, so a new view is inflated on each
        // onCreateView.
        if (_binding == null)
            _binding = FragmentRulesBinding.inflate(inflater, container, false)

        val lang = getString(R.string.lang)
        // The language comes from a string resource, so the requested page follows the app's
        // locale; only the id parameter differs between the two URLs.
        termsUrl = "${ru.selrenia.s281140.taxiliusi.host}/?ajax&lang=$lang&id=3"
        privacyUrl = "${ru.selrenia.s281140.taxiliusi.host}/?ajax&lang=$lang&id=6"

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The position is read from the layout rather than from the tab argument. Position
                // 0 shows only the rules page and 1 shows only the privacy page; any other
                // position leaves visibility unchanged.
                when (binding.tabLayout.selectedTabPosition) {
                    0 -> {
                        binding.tabRules.visibility = View.VISIBLE
                        binding.tabPrivacy.visibility = View.GONE
                    }
                    1 -> {
                        binding.tabRules.visibility = View.GONE
                        binding.tabPrivacy.visibility = View.VISIBLE
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        }
        )
        // The cast throws if the fragment is hosted by any activity other than MainActivity;
        // animateStart, animateEnd, onResume and onPause make the same cast.
        val mActivity = activity as MainActivity
        // Applies the current insets straight away, because the onResume subscription only
        // delivers later changes.
        updateOffsets(mActivity.windowOffsets)

        // Both colours are resolved once here and captured by the two WebViewClients below, so a
        // later theme change does not reach pages that are already loaded.
        val currentColor = ContextCompat.getColor(requireContext(), R.color.colorBackground)
        val currentTextColor: Int = ContextCompat.getColor(requireContext(), R.color.colorBackgroundText)
        binding.wvTerms.setBackgroundColor(currentColor)
        binding.wvTerms.settings.javaScriptEnabled = true
        binding.wvTerms.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Masking drops the alpha byte so CSS gets RGB only, padded to six digits. For
                // example, 0xFF212121 becomes "212121" and 0xFF000000 becomes "000000".
                val hexColor = Integer.toHexString(currentTextColor and 0x00FFFFFF).padStart(6, '0')
                view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"#${hexColor}\", \"important\");")
            }
        }

        binding.wvPrivacy.setBackgroundColor(currentColor)
        binding.wvPrivacy.settings.javaScriptEnabled = true
        binding.wvPrivacy.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Same text-colour override as the terms page, run after each page finishes
                // loading.
                val hexColor = Integer.toHexString(currentTextColor and 0x00FFFFFF).padStart(6, '0')
                view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"#${hexColor}\", \"important\");")
            }
        }

        // A refresh reruns the same call as the initial load, with the same views, URL and
        // preference key.
        binding.swipeRefreshTerms.setOnRefreshListener {
            updateInfo(
                binding.wvTerms,
                binding.pbTerms,
                binding.swipeRefreshTerms,
                binding.tvNoConnection,
                binding.noConnection,
                termsUrl,
                TEXT_RULES
            )
        }
        binding.swipeRefreshPrivacy.setOnRefreshListener {
            updateInfo(
                binding.wvPrivacy,
                binding.pbPrivacy,
                binding.swipeRefreshPrivacy,
                binding.tvNoConnection,
                binding.noConnection,
                privacyUrl,
                TEXT_PRIVACY
            )
        }

        // A missing or null preference gives an empty string, which means nothing is cached: the
        // WebView is hidden and the progress bar is shown until updateInfo runs.
        var text = mActivity.sPref.getString(TEXT_RULES, "")
                ?: ""
        if (text.isEmpty()) {
            binding.wvTerms.visibility = View.GONE
            binding.pbTerms.visibility = View.VISIBLE
        } else {
            // The base URL is the page's own address, so relative links in the cached HTML resolve
            // against the server.
            binding.wvTerms.loadDataWithBaseURL(
                termsUrl,
                text,
                "text/html",
                "UTF-8",
                null
            )
            binding.wvTerms.visibility = View.VISIBLE
            binding.pbTerms.visibility = View.GONE
        }

        text = mActivity.sPref.getString(TEXT_PRIVACY, "")
                ?: ""
        if (text.isEmpty()) {
            binding.wvPrivacy.visibility = View.GONE
            binding.pbPrivacy.visibility = View.VISIBLE
        } else {
            binding.wvPrivacy.loadDataWithBaseURL(
                privacyUrl,
                text,
                "text/html",
                "UTF-8",
                null
            )
            binding.wvPrivacy.visibility = View.VISIBLE
            binding.pbPrivacy.visibility = View.GONE
        }

        // This runs even when cached text was just shown, so both pages are requested on every
        // view creation.
        updateInfo(
            binding.wvTerms,
            binding.pbTerms,
            binding.swipeRefreshTerms,
            binding.tvNoConnection,
            binding.noConnection,
            termsUrl,
            TEXT_RULES
        )
        updateInfo(
            binding.wvPrivacy,
            binding.pbPrivacy,
            binding.swipeRefreshPrivacy,
            binding.tvNoConnection,
            binding.noConnection,
            privacyUrl,
            TEXT_PRIVACY
        )

        // The reveal waits for the first pre-draw because the header has no width or height before
        // layout, which would give a radius of 0. The listener removes itself after that one call.
        OneShotPreDrawListener.add(binding.root) { animateStart() }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun animateStart() {
        val mActivity = activity as MainActivity
        val startPos = mActivity.menuPosition
        // The radius is the header's diagonal, which reaches every corner from any centre inside
        // the view. For example, a 300 by 400 header gives 500.
        val finalRadius: Int = Math.hypot(
            binding.vHeaderBackground.width.toDouble(),
            binding.vHeaderBackground.height.toDouble()
        )
            .toInt()
        val anim = CircularRevealCompat.createCircularReveal(
            binding.vHeaderBackground,
            startPos.x.toFloat(),
            startPos.y.toFloat(),
            0f,
            finalRadius.toFloat()
        )
        anim.duration = 1000
        anim.start()
    }

    /**
     * Plays the reveal in reverse, shrinking to the menu position. It reads the binding, so it
     * must only be called while the view exists.
     */
    fun animateEnd() {
        val mActivity = activity as MainActivity
        val startPos = mActivity.menuPosition
        val initialRadius: Int = Math.hypot(
            binding.vHeaderBackground.width.toDouble(),
            binding.vHeaderBackground.height.toDouble()
        )
            .toInt()
        val anim = CircularRevealCompat.createCircularReveal(
            binding.vHeaderBackground,
            startPos.x.toFloat(),
            startPos.y.toFloat(),
            initialRadius.toFloat(),
            0f
        )
        anim.duration = 1000
        anim.start()
    }

    private fun updateOffsets(offsets: Rect) {
        // The cast assumes the tab bar's parent is a FrameLayout. The top inset moves both the tab
        // bar margin and the top guideline, while the right inset is measured from the end edge.
        val params = binding.tabLayout.layoutParams as FrameLayout.LayoutParams
        params.topMargin = offsets.top
        binding.gTopGuide.setGuidelineBegin(offsets.top)
        binding.gLeftGuide.setGuidelineBegin(offsets.left)
        binding.gRightGuide.setGuidelineEnd(offsets.right)
    }

    override fun onResume() {
        super.onResume()
        val mActivity = activity as MainActivity
        updateOffsets(mActivity.windowOffsets)
        // Registers under FRAGMENT_NAME, which onPause removes, so updates only arrive while the
        // fragment is resumed. Keyboard offset changes are ignored.
        mActivity.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : OffsetUpdates {
            override fun onOffsetsUpdate(offsets: Rect) {
                updateOffsets(offsets)
            }

            override fun keyboardOffsetsChanged(offsets: Rect) {
            }
        })
    }

    override fun onPause() {
        super.onPause()
        val mActivity = activity as MainActivity
        mActivity.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }
}
