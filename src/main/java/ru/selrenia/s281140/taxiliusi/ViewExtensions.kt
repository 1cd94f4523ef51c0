package ru.selrenia.s281140.taxiliusi

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

fun View.showAnimated() {
    // Returning early when already visible and not fading keeps repeated calls from fading in a
    // shown view again. A fade still running, such as a fade-out, is replaced below.
    if (this.visibility == View.VISIBLE && this.animation == null) return
    val alpha = AlphaAnimation(0.0f, 1.0f)
    alpha.duration = 200
    alpha.interpolator = AccelerateInterpolator()
    // Visibility is set before the fade starts so the view is drawn while fading in.
    this.visibility = View.VISIBLE
    // Without its listener, the replaced fade-out's end no longer sets GONE.
    this.animation?.setAnimationListener(null)
    this.clearAnimation()
    this.animation = alpha
    alpha.start()
}

fun View.hideAnimated() {
    // Only a visible view fades out.
    if (this.visibility != View.VISIBLE) return
    val alpha = AlphaAnimation(1.0f, 0.0f)
    alpha.duration = 200
    alpha.interpolator = AccelerateInterpolator()
    alpha.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            // GONE applies after the 200 ms fade ends, not immediately.
            this@hideAnimated.visibility = View.GONE
        }

        override fun onAnimationStart(animation: Animation?) {}
    })
    this.clearAnimation()
    this.animation = alpha
    alpha.start()
}

/**
 * Moves the focus to view and shows the soft keyboard for it. A null activity only moves the focus.
 */
fun focus(view: View, activity: Activity?) {
    view.requestFocus()
    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

// renamed on the JVM: the same signature as focus(view, activity)
@JvmName("focusView")
fun View.focus(activity: Activity?) = focus(this, activity)
