/*
 * Gives DrawableUtils the application context when the process starts, before any screen loads
 * drawables.
 */
package ru.zenrenix.taxophone

import android.app.Application
import ru.zenrenix.taxophone.utils.DrawableUtils

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        DrawableUtils.init(this)
    }
}
