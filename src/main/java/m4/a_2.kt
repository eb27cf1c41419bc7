package m4

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.graphics.Rect
import java.util.function.Consumer
import java.util.concurrent.Executor

/** The window backend: reports an activity's window bounds to listeners, at once and on each configuration change. */
class a_2 {
    /** Each registered listener with its activity and callbacks. */
    val listeners = HashMap<Consumer<Any?>, Pair<Activity, ComponentCallbacks>>()

    fun a(activity: Activity, executor: Executor, listener: Consumer<Any?>) {
        // Each report reads the bounds anew and copies them into a new Rect.
        val report = { executor.execute { listener.accept(Rect(activity.windowManager.currentWindowMetrics.bounds)) } }
        val callbacks = object : ComponentCallbacks {
            // Reports on every configuration change, not only on size changes.
            override fun onConfigurationChanged(newConfig: Configuration) = report()

            override fun onLowMemory() {}
        }
        activity.registerComponentCallbacks(callbacks)
        listeners[listener] = activity to callbacks
        // The first report comes at registration, before any configuration change.
        report()
    }

    fun b(listener: Consumer<Any?>) {
        // Unknown listeners are ignored.
        listeners.remove(listener)?.let { (activity, callbacks) -> activity.unregisterComponentCallbacks(callbacks) }
    }
}
