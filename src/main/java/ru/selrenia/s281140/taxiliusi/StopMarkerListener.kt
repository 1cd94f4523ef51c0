package ru.selrenia.s281140.taxiliusi

import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.OverlayItem

/**
 * Stop markers only show the route, so taps on them are left to the map.
 */
class StopMarkerListener : ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    override fun onItemSingleTapUp(index: Int, item: OverlayItem?): Boolean {
        return false
    }

    override fun onItemLongPress(index: Int, item: OverlayItem?): Boolean {
        return false
    }
}
