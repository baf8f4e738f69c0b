/*
 * Builds the bar in code from three child views that last as long as the bar. No setter touches a
 * view: callers change settings and then must call refresh(). Both click handlers are bound once
 * in init and forward to whatever the listener fields hold at click time, so replacing or clearing
 * a listener needs no rebinding.
 */
package ru.zenrenix.taxophone.view.view.main_menu

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.topbar.TopBarColor

/**
 * The app's top bar: a back button, a title and an action button. The setters keep the settings
 * and refresh() applies them to the views.
 */
class TopBarView(context: Context) : LinearLayout(context) {

    val backButton = ImageButton(context)
    val titleView = TextView(context)
    val actionButton = ImageButton(context)

    /**
     * Off by default, so a stored title shows only once this is switched on and refresh() has run.
     */
    private var shouldShowTitle = false
    private var title: String? = null
    private var backgroundType = TopBarColor.WHITE
    private var backBackgroundType = TopBarColor.WHITE
    private var backVisible = false
    private var actionVisible = false
    private var actionIcon: Drawable? = null
    private var actionListener: TopBarActionListener? = null
    private var clickListener: (() -> Unit)? = null

    init {
        gravity = Gravity.CENTER_VERTICAL
        backButton.setImageResource(R.drawable.abc_ic_ab_back_material)
        addView(backButton)
        // Width 0 with weight 1 lets the title take the space between the two buttons, which keep
        // their own size.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(actionButton)
        backButton.setOnClickListener { clickListener?.invoke() }
        actionButton.setOnClickListener { actionListener?.onActionClick() }
        // Applies the defaults: a white bar, both buttons gone and no title.
        refresh()
    }

    fun setShouldShowTitle(shouldShowTitle: Boolean) {
        this.shouldShowTitle = shouldShowTitle
    }

    fun setTitle(title: String) {
        this.title = title
    }

    /**
     * Back to no action button and no listeners.
     */
    fun reset() {
        // The title, the colours and the back button's visibility are kept; refresh() is still
        // needed to hide the button.
        actionVisible = false
        actionIcon = null
        actionListener = null
        clickListener = null
    }

    fun setBackgroundType(color: TopBarColor) {
        backgroundType = color
    }

    fun setBackBackgroundType(color: TopBarColor) {
        backBackgroundType = color
    }

    /**
     * The back button's click.
     */
    fun setClickListener(listener: () -> Unit) {
        clickListener = listener
    }

    fun setButtonsVisible(back: Boolean, action: Boolean) {
        backVisible = back
        actionVisible = action
    }

    /**
     * Shows the action button with the icon; its click calls the listener.
     */
    fun setActionButton(icon: Drawable, listener: TopBarActionListener?) {
        actionIcon = icon
        actionListener = listener
        // setButtonsVisible(…, false) can hide the button again later and keep its icon and
        // listener.
        actionVisible = true
    }

    fun refresh() {
        setBackgroundColor(backgroundType.color)
        backButton.setBackgroundColor(backBackgroundType.color)
        backButton.visibility = if (backVisible) VISIBLE else GONE
        // A hidden title or a null title both leave the text view empty.
        titleView.text = if (shouldShowTitle) title else null
        actionButton.setImageDrawable(actionIcon)
        // The action button takes the bar's colour, not the back button's colour.
        actionButton.setBackgroundColor(backgroundType.color)
        actionButton.visibility = if (actionVisible) VISIBLE else GONE
    }

    /**
     * A fun interface, so a lambda can stand in, as the tests pass one to setupTopBarWithAction.
     */
    fun interface TopBarActionListener {
        fun onActionClick()
    }
}
