// Stand-in for AndroidX CameraX (drives a camera device): the process's camera provider. There is
// no camera here: binding keeps the use cases bound to the lifecycle owner until it is destroyed,
// and opens nothing.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {

    private val bound = mutableMapOf<UseCase, LifecycleOwner>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        for (useCase in useCases) {
            check(bound[useCase].let { it == null || it === lifecycleOwner }) { "Use case already bound to a different lifecycle." }
            bound[useCase] = lifecycleOwner
        }
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    bound.values.removeAll { it === source }
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    /** A future that is already done: its listeners run at once on their executor. */
    private class CompletedFuture<V>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)

        override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false

        override fun isCancelled(): Boolean = false

        override fun isDone(): Boolean = true

        override fun get(): V = value

        override fun get(timeout: Long, unit: TimeUnit): V = value
    }

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = CompletedFuture(provider)
    }
}
