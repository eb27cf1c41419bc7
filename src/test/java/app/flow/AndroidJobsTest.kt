/*
 * Two Robolectric tests check SuspendWorker kinds against Android pieces. Kind 4, given a tracker
 * over the window backend and an activity, is collected through callbackFlow and turns the
 * backend's reports into Rect bounds. Kind 6 emits a press into an interaction source and places
 * it on a node. Channels and async blocks let each test await values one at a time.
 */
package app.flow

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.view.ViewConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    @Test
    fun windowLayoutFollowsTheActivity() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The activity handles configuration changes itself instead of being recreated.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = Activity::class.java.name
            packageName = app.packageName
            configChanges = -1
        })
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val backend = m4.a_2()
        // The backend reports once as soon as a listener registers, so the first receive needs no
        // configuration change.
        val worker = SuspendWorker(l4.b_2(backend), controller.get(), null, 4)
        val bounds = Channel<Rect>(Channel.UNLIMITED)
        val collector = launch { callbackFlow(worker as suspend ProducerScope<Any?>.() -> Unit).collect { bounds.send(it as Rect) } }
        val portrait = bounds.receive()
        assertTrue("$portrait", portrait.height() > portrait.width())

        // The new qualifiers only reach the activity through configurationChange, which calls the
        // registered ComponentCallbacks and makes the backend report again.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        val landscape = bounds.receive()
        assertTrue("$landscape", landscape.width() > landscape.height())

        // An empty listener map shows that cancelling the collector removed the listener and
        // unregistered its callbacks from the activity.
        collector.cancelAndJoin()
        assertTrue(backend.listeners.isEmpty())
    }

    @Test
    fun pressIsShownAfterTheTapDelay() = runBlocking {
        val source = x.f_2()
        val press = x.h_2()
        val node = v.f_2()
        val start = System.nanoTime()
        // With no replay, the shared flow's emit reaches only current subscribers, so the
        // subscription must start first. The check inside shows the press is not yet on the node
        // when it is emitted.
        val got = async(start = CoroutineStart.UNDISPATCHED) { source.interactions.first().also { assertSame(null, node.w_3) } to System.nanoTime() }
        launch(block = SuspendWorker(source, press, node, null, 6) as suspend CoroutineScope.() -> Unit).join()
        val (interaction, at) = got.await()
        assertSame(press, interaction)
        // Nanoseconds are divided by 1,000,000 to get milliseconds. The emission must come no
        // sooner than the tap timeout after start.
        assertTrue((at - start) / 1_000_000 >= ViewConfiguration.getTapTimeout())
        assertSame(press, node.w_3)
    }
}
