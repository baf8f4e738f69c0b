/*
 * Gives the screen height and a keyboard-detection threshold, both recomputed from the system
 * display metrics on every read.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.res.Resources

object ChatView {
    /**
     * The display's height in pixels.
     */
    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    /**
     * A view this much shorter than the screen has the soft keyboard below it. A third of the
     * screen is more than the status bar and the top bar take together.
     */
    val keypadDetectionThreshold: Int
        get() = screenHeight / 3
}
