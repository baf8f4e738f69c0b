/*
 * Gives subclasses the input-method service and two keyboard helpers. Subclasses supply
 * hideKeyboard and setupLayout, which GlobalLayoutListener calls after a layout.
 */
package ru.zenrenix.taxophone.view.view.base

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

/**
 * The base of the app's views.
 */
abstract class BaseView(context: Context) : FrameLayout(context) {

    /**
     * Looked up on every access rather than cached.
     */
    private val inputMethodManager: InputMethodManager
        get() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    abstract fun setupLayout()

    abstract fun hideKeyboard()

    /**
     * Hides the soft keyboard from the window of the view.
     */
    fun hideSoftInput(view: View) {
        // Flag 0 hides the keyboard even if it was opened on request.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Opens the soft keyboard for the focused view.
     */
    fun showKeyboard() {
        // With nothing focused, the request goes to this view itself; SHOW_IMPLICIT lets the
        // system close the keyboard on its own.
        inputMethodManager.showSoftInput(findFocus() ?: this, InputMethodManager.SHOW_IMPLICIT)
    }
}
