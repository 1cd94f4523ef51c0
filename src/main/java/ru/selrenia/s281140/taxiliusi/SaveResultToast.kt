/*
 * Shows a long toast saying whether the image was saved, judged only by whether a Uri exists.
 */
package ru.selrenia.s281140.taxiliusi

import android.net.Uri
import android.widget.Toast

class SaveResultToast(private val uri: Uri?, private val fragment: FragmentOrder) {

    fun show() {
        val text = when {
            uri == null -> "Image Not Saved"
            else -> "Image saved successfully"
        }
        Toast.makeText(fragment.requireContext(), text, Toast.LENGTH_LONG).show()
    }

}
