/*
 * Classifies the device by the height of its screen in dp.
 */
package ru.zenrenix.taxophone.utils

import android.content.res.Resources

object DeviceUtils {
    private const val SMALL_DEVICE_MAX_HEIGHT_DP = 600

    /**
     * True when the display is shorter than SMALL_DEVICE_MAX_HEIGHT_DP.
     */
    fun isSmallDevice(): Boolean {
        val metrics = Resources.getSystem().displayMetrics
        // Pixels divided by density give dp: 1920 px at density 3 is 640 dp, which is not small.
        return metrics.heightPixels / metrics.density < SMALL_DEVICE_MAX_HEIGHT_DP
    }
}
