/*
 * A base class whose shared loader, updateInfo, requests a URL as JSON and shows its "body" field
 * in a WebView. If prefName is given, it also caches that field in the activity's sPref. Every
 * outcome hides the progress bar and stops the swipe spinner. The no-connection view appears only
 * while the WebView is still GONE, so an error never hides a page that is already shown.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.json.JSONException
import org.json.JSONObject

open class FragmentWithWebView : Fragment() {

    protected fun updateInfo(
        webView: WebView,
        progress: ProgressBar,
        swipeRefreshLayout: SwipeRefreshLayout,
        tvNoConnection: TextView,
        noConnection: View,
        url: String,
        prefName: String?
    ) {
        // A GET with no request body and a JSON response type, started at once; only the error and
        // JSON callbacks act, and the other callbacks are empty.
        HttpRequest(
            url,
            "GET",
            null,
            HttpRequest.RequestType.Json,
            object : HttpRequest.Callbacks {
                override fun onCheck(available: Boolean) {

                }

                override fun onError(message: String) {
                    progress.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false
                    // GONE means nothing has been shown yet, with no cache and no earlier success,
                    // and only then is the connection error displayed.
                    if (webView.visibility == View.GONE) {
                        tvNoConnection.setText(R.string.c_fr_connection_error)
                        noConnection.visibility = View.VISIBLE
                    }
                }

                override fun onJSONResult(result: JSONObject) {
                    progress.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false
                    try {
                        // A missing "body" key throws JSONException, which leads to the
                        // unknown-error branch below.
                        val resultString = result.getString("body")
                        webView.loadDataWithBaseURL(
                            url,
                            resultString,
                            "text/html",
                            "UTF-8",
                            null
                        )
                        // Once visible, the page stays on screen through later failed refreshes,
                        // because the error branches check for GONE.
                        webView.visibility = View.VISIBLE
                        // A null prefName shows the result without caching it, and so does a
                        // screen left before the answer, which has no activity.
                        if (prefName != null) {
                            val mainActivity = activity as MainActivity? ?: return
                            val prefEditor = mainActivity.sPref.edit()
                            prefEditor.putString(prefName, resultString)
                            prefEditor.apply()
                        }
                    } catch (e: NumberFormatException) {
                        if (webView.visibility == View.GONE) {
                            tvNoConnection.setText(R.string.c_fa_unknown_error)
                            noConnection.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        if (webView.visibility == View.GONE) {
                            tvNoConnection.setText(R.string.c_fa_unknown_error)
                            noConnection.visibility = View.VISIBLE
                        }
                    }
                }

                override fun onStringResult(result: String) {

                }

                override fun onImage(bitmap: Bitmap) {

                }
            }).start()
    }

}
