/*
 * Saves a receipt bitmap through the fragment, using the Android 10 storage path or the older path
 * with a permission id, and stores the resulting Uri in the shared reference.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import kotlin.jvm.internal.Ref

class ReceiptImageSaver(
    private val bitmapUri: Ref.ObjectRef<Uri>,
    private val fragment: FragmentOrder,
    private val bitmap: Bitmap,
    private val permissionId: Int
) {

    fun run() {
        val res = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> fragment.saveImageInQ(bitmap)
            else -> fragment.saveImageBeforeQ(bitmap, permissionId)
        }
        // A null result leaves the reference holding its previous value.
        res ?: return
        this.bitmapUri.element = res
    }

}
