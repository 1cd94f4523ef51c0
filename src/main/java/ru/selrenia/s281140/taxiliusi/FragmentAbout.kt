/*
 * Shows an About screen whose text comes from the app_about string resource, filled with the taxi
 * title, the host without a leading "m." and the app version code. The HTML is turned into spans,
 * and each URL span is replaced by a clickable span that opens its link with ACTION_VIEW.
 * LinkMovementMethod makes those spans respond to taps.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import ru.selrenia.s281140.taxiliusi.databinding.FragmentAboutBinding

class FragmentAbout : Fragment() {
    private var _binding: FragmentAboutBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (_binding == null) {
            _binding = FragmentAboutBinding.inflate(inflater, container, false)
        }

        val mainActivity = activity as MainActivity
        // Uses longVersionCode on API 28 and later and versionCode before that; a missing package
        // gives "?", and a missing activity gives null.
        @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS") val appVersion =
            try {
                activity?.packageName?.let { activity?.packageManager?.getPackageInfo(it, 0) }
                    ?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString() else it.versionCode.toString() }
            } catch (nnfe: PackageManager.NameNotFoundException) {
                "?"
            }
        // For example, a host of "m.abc" appears as "abc"; the title is empty when taxi info has
        // not been loaded yet.
        val aboutHTML = getString(
            R.string.app_about,
            mainActivity.taxiInfo?.title ?: "",
            ru.selrenia.s281140.taxiliusi.host.replace(Regex("^m."), ""),
            appVersion
        )
        setTextViewHTML(binding.tvInfo, aboutHTML)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    @Suppress("SameParameterValue")
    private fun setTextViewHTML(text: TextView, html: String) {
        // Legacy mode separates block elements with blank lines.
        val sequence: CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val strBuilder = SpannableStringBuilder(sequence)
        val urls =
            strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        // The span array is taken before the loop, so removing spans inside the loop does not
        // change what is iterated.
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The clickable span copies the start, end and flags of the URL span so it covers the same
     * text; removing the URL span afterwards leaves a single click handler on the link.
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(span.url))
                startActivity(intent)
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }
}
