/*
 * A one-shot layout hook: it runs the base view's setupLayout once the view has real sizes, and
 * deregisters first so that layout changes made by the setup cannot call it again.
 */
package ru.zenrenix.taxophone.ui.auth

import android.view.View
import android.view.ViewTreeObserver
import ru.zenrenix.taxophone.view.view.base.BaseView

/**
 * Waits for the next layout of the view, then removes itself from the view's tree observer and
 * has the base view set up its layout.
 */
class GlobalLayoutListener(
    private val view: View,
    private val baseView: BaseView
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        baseView.setupLayout()
    }
}
