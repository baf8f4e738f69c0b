/*
 * Top bar background colours, each holding its ARGB int for setBackgroundColor.
 */
package ru.zenrenix.taxophone.view.view.topbar

import android.graphics.Color

enum class TopBarColor(val color: Int) {
    WHITE(Color.WHITE)
}
