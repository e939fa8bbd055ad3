// Stand-in for AndroidX CameraX's PreviewView (camera-view, the release with
// createSurfaceProvider()): a layout view that would show the camera preview on a SurfaceView.
// With no camera here it stays blank.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        setBackgroundColor(Color.BLACK)
    }

    /** Answers a surface request with a SurfaceView filling this view. */
    fun createSurfaceProvider(): Preview.SurfaceProvider = Preview.SurfaceProvider {
        removeAllViews()
        addView(SurfaceView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
