/*
 * Loads and tints drawables through the one context stored by init. Every other call needs init to
 * have run first, or the lateinit field throws.
 */
package ru.zenrenix.taxophone.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

object DrawableUtils {
    private lateinit var context: Context

    /**
     * Called by the Application at start with the context that the drawables are loaded from.
     */
    fun init(context: Context) {
        // Only the application context is kept, so a short-lived context that is passed in is
        // never held.
        this.context = context.applicationContext
    }

    /**
     * Throws if the resource yields no drawable.
     */
    fun getIconDrawable(resId: Int): Drawable = context.getDrawable(resId)!!

    fun getTintedDrawable(resId: Int, colorResId: Int): Drawable =
        getIconDrawable(resId).mutate().apply { setTint(context.getColor(colorResId)) }

    /**
     * The icon tinted with colorResId while enabled and with disabledColorResId while disabled.
     */
    fun createActionIcon(iconResId: Int, colorResId: Int, disabledColorResId: Int): Drawable =
        getIconDrawable(iconResId).mutate().apply {
            // Rows are matched in order: a disabled view hits the first row, and every other state
            // falls through to the empty catch-all row.
            setTintList(ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(context.getColor(disabledColorResId), context.getColor(colorResId))))
        }
}
