/*
 * Shows a server page, chosen by the id and title passed through newInstance, inside a WebView
 * under a header whose background is revealed in a circle from the activity's menuPosition.
 * onCreate reads the arguments, and onCreateView builds the page url and sets up the view. It then
 * sets the WebView text colour and wires pull-to-refresh, so both the first load and every refresh
 * go through the inherited updateInfo with the same views and url. Window offsets from
 * MainActivity are applied to the header margin and the guidelines when the view is created. They
 * are also applied on each resume, and updates to them are followed only between onResume and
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
import androidx.core.view.doOnPreDraw
import com.google.android.material.circularreveal.CircularRevealCompat
import ru.selrenia.s281140.taxiliusi.databinding.FragmentWebPageBinding
import kotlin.math.hypot

private const val ARG_PAGE_ID = "PageId"
private const val ARG_TITLE = "Title"

private const val FRAGMENT_NAME = "FragmentCustomPage"

class FragmentCustomPage : FragmentWithWebView() {

    private var _binding: FragmentWebPageBinding? = null
    private val binding get() = _binding!!

    /**
     * Stays 0 when the id argument is missing, because getInt falls back to 0.
     */
    private var pageId = 0
    /**
     * Assigned in onCreateView before any listener that reads it can run.
     */
    private lateinit var url: String
    private var title = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pageId = it.getInt(ARG_PAGE_ID)
            title = it.getString(ARG_TITLE) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // An existing binding is reused instead of being inflated again.
        if (_binding == null) _binding = FragmentWebPageBinding.inflate(inflater, container, false)

        // The page id goes last in the query, so pageId 5 gives "<host>/?ajax&lang=<lang
        // string>&id=5".
        url = "${ru.selrenia.s281140.taxiliusi.host}/?ajax&lang=${getString(R.string.lang)}&id=$pageId"

        val act = activity as MainActivity
        updateOffsets(act.windowOffsets)

        val colorBackground = ContextCompat.getColor(requireContext(), R.color.colorBackground)
        val colorBackgroundText = ContextCompat
            .getColor(requireContext(), R.color.colorBackgroundText)
        binding.tvHeader.text = title
        binding.wvPage.setBackgroundColor(colorBackground)

        binding.wvPage.settings.javaScriptEnabled = true
        binding.wvPage.webViewClient = object : WebViewClient() {
            // Runs after every load, including refreshes, so the text colour is set again each
            // time; the "important" priority lets it win over normal CSS declarations on the body.
            override fun onPageFinished(view: WebView, url: String) {
                // Masking with 0xffffff drops alpha so CSS gets plain RGB, padded to six digits,
                // e.g. 0xFF112233 gives "112233" and 0xFF000000 gives "000000".
                val textColor = colorBackgroundText.and(0xffffff).toString(16).padStart(6, '0')
                view.loadUrl("javascript:document.body" +
                        ".style.setProperty(\"color\", \"#$textColor\", \"important\");")
            }
        }

        // Pull-to-refresh calls updateInfo with the same arguments as the first load.
        binding.swipeRefreshPage.setOnRefreshListener {
            updateInfo(
                binding.wvPage,
                binding.pbPageLoad,
                binding.swipeRefreshPage,
                binding.tvNoConnection,
                binding.noConnection,
                url,
                null
            )
        }

        // Загружаем пустую страницу с базовым адресом страницы
        binding.wvPage.loadDataWithBaseURL(url, "", "text/html", "UTF-8", null)
        // The WebView is made visible and the progress bar hidden before the first updateInfo
        // call, which receives these same views.
        binding.wvPage.visibility = View.VISIBLE
        binding.pbPageLoad.visibility = View.GONE
        updateInfo(
            binding.wvPage,
            binding.pbPageLoad,
            binding.swipeRefreshPage,
            binding.tvNoConnection,
            binding.noConnection,
            url,
            null
        )

        // Анимация появления
        binding.root.doOnPreDraw {
            // Deferred until just before the first draw, when vHeaderBackground has been measured;
            // earlier its width and height would be 0 and so would the radius.
            animateStart()
        }

        return binding.root
    }

    /** Анимация появления (проявление с позиции кнопки в меню-шторке) */
    private fun animateStart() {
        val act = activity as MainActivity
        val point = act.menuPosition

        // The radius is the view's diagonal, so a 1080×300 header gives hypot ≈ 1120.9, truncated
        // to 1120. That covers the whole view from any centre inside it.
        val finalRadius = hypot(
            binding.vHeaderBackground.width.toDouble(),
            binding.vHeaderBackground.height.toDouble()
        ).toInt()

        val animator = CircularRevealCompat.createCircularReveal(
            binding.vHeaderBackground,
            point.x.toFloat(),
            point.y.toFloat(),
            0f,
            finalRadius.toFloat()
        )
        animator.duration = 1000
        animator.start()
    }

    /** Анимация исчезновения (затухание с позиции кнопки в меню-шторке) */
    fun animateEnd() {
        val act = activity as MainActivity
        val point = act.menuPosition

        val finalRadius = hypot(
            binding.vHeaderBackground.width.toDouble(),
            binding.vHeaderBackground.height.toDouble()
        ).toInt()

        val animator = CircularRevealCompat.createCircularReveal(
            binding.vHeaderBackground,
            point.x.toFloat(),
            point.y.toFloat(),
            finalRadius.toFloat(),
            0f
        )
        animator.duration = 1000
        animator.start()
    }

    /**
     * The top inset drives both the header's top margin and the top guideline, while the left and
     * right insets set the side guidelines. The cast needs tvHeader's parent to be a FrameLayout.
     */
    private fun updateOffsets(offsets: Rect) {
        // Отступы элементов
        val paramsHeader = binding.tvHeader.layoutParams as FrameLayout.LayoutParams
        paramsHeader.topMargin = offsets.top
        binding.gTopGuide.setGuidelineBegin(offsets.top)
        binding.gLeftGuide.setGuidelineBegin(offsets.left)
        binding.gRightGuide.setGuidelineEnd(offsets.right)
    }

    override fun onResume() {
        super.onResume()

        // Регистрация слушателя на обновление отступов
        val act = activity as MainActivity

        // Offsets are re-applied here because they may have changed while no callback was
        // registered.
        updateOffsets(act.windowOffsets)

        // Registered under FRAGMENT_NAME, the same key that onPause removes, so at most one entry
        // exists for this fragment. Keyboard offset changes are ignored.
        act.offsetsUpdatesCallbacks.addCallback(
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

        val act = activity as MainActivity
        act.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param pageId Id страницы
         * @param title Заголовок
         *
         * @return A new instance of fragment FragmentCustomPage.
         */
        @JvmStatic
        fun newInstance(pageId: Int, title: String) =
            FragmentCustomPage().apply {
                // onCreate reads these keys; a missing title becomes "".
                arguments = Bundle().apply {
                    putInt(ARG_PAGE_ID, pageId)
                    putString(ARG_TITLE, title)
                }
            }
    }

}
