package qjh.liveauctionx.Utility

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

object UtilityLiveStream {

    /**
     * The navigation bar's size, found as the part of the real screen that the app may not use.
     * A bar at the side gives (width, app height); a bar at the bottom gives (app width, height);
     * no bar gives (0, 0).
     */
    fun getNavigationBarSize(context: Context): Point {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val appUsableSize = Point()
        display.getSize(appUsableSize)
        val realScreenSize = Point()
        display.getRealSize(realScreenSize)

        if (appUsableSize.x < realScreenSize.x) {
            return Point(realScreenSize.x - appUsableSize.x, appUsableSize.y)
        }
        if (appUsableSize.y < realScreenSize.y) {
            return Point(appUsableSize.x, realScreenSize.y - appUsableSize.y)
        }
        return Point()
    }
}
