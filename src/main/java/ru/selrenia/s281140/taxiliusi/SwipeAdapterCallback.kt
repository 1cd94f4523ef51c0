package ru.selrenia.s281140.taxiliusi

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper

/**
 * Base for the route list's touch handling: subclasses give the drag (reorder) and swipe
 * (remove) flags and what each does.
 */
abstract class SwipeAdapterCallback(val context: Context) : ItemTouchHelper.Callback()
