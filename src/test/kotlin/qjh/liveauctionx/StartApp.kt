/*
 * Launches MainActivity under Robolectric and walks the chain of activities each screen starts,
 * one screen per pass of the loop in start. Each pass idles the main looper, then show draws the
 * window's decor view into a bitmap, writes it as a PNG and hands the same view tree to
 * printTexts. The pass then builds the next activity from the intent the current one started.
 */
package qjh.liveauctionx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The app's launcher on its host (Robolectric): starts MainActivity and follows the activities it
 * starts as the system would; each screen shown is saved as target/screen-N-<Activity>.png and its
 * visible texts are printed.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // At most six screens are shown; the loop stops sooner when an activity starts nothing, or
        // starts an intent with no explicit component.
        for (n in 1..6) {
            // Idling first lets work posted during setup run before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idle()
            show(activity, n)
            // Robolectric removes the intent it returns here, so only the first activity a screen
            // started is followed.
            val next = shadowOf(activity).nextStartedActivity ?: break
            val name = next.component?.className ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<out Activity>
            // The new activity gets the started intent, so its extras reach it; the previous
            // activity is not finished.
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
    }

    private fun show(activity: Activity, n: Int) {
        val root = activity.window.decorView
        // coerceAtLeast(1) stops createBitmap from throwing when the decor view has a width or
        // height of 0; such a screen is saved as a 1×1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        val png = File("target/screen-$n-${activity.javaClass.simpleName}.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen $n: ${activity.javaClass.name} (${png.path})")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // A view that is not visible is skipped with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // A field's hint is printed, in brackets, only when its text is blank.
            if (view.text.isNotBlank()) println(view.text) else if (!view.hint.isNullOrBlank()) println("[${view.hint}]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
