/*
 * Holds one extension that fades a view in or out with the view's own property animator.
 */
package ru.zenrenix.taxophone.utils.views

import android.view.View

private const val FADE_DURATION = 200L

/**
 * Fades the view in (VISIBLE, alpha up to 1) or out (alpha down to 0, then GONE with its alpha
 * back at 1), then runs onEnd. A view that already has the asked state only runs onEnd. A fade
 * that is still running is cancelled first, and its onEnd is dropped.
 */
fun View.setVisibleAnimated(visible: Boolean, onEnd: (() -> Unit)? = null) {
    // The listener is cleared before cancelling; the end action of a cancelled fade does not run.
    animate().setListener(null).cancel()
    // A view that is fully shown, or already gone, is done. An INVISIBLE view that is asked to
    // hide still fades and ends up GONE.
    if (visible && visibility == View.VISIBLE && alpha == 1f || !visible && visibility == View.GONE) {
        onEnd?.invoke()
        return
    }
    if (visible && visibility != View.VISIBLE) {
        // A hidden view starts from alpha 0 so that it fades in; a shown view with partial alpha
        // fades on from where it is.
        alpha = 0f
        visibility = View.VISIBLE
    }
    animate().alpha(if (visible) 1f else 0f).setDuration(FADE_DURATION).withEndAction {
        if (!visible) {
            visibility = View.GONE
            // Alpha is restored so that a later plain VISIBLE shows the view fully.
            alpha = 1f
        }
        onEnd?.invoke()
    }.start()
}
