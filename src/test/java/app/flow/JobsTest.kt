/*
 * Tests cover the buffered flow, the runner, the store's data and update paths, the signal worker
 * (kind 5) and the interaction worker (kind 7), each run through a SuspendWorker. The store tests
 * end a scope's job to reach the final state, or keep it cancelling with a gate. Channels let each
 * emitted value be awaited in turn. Apply observers live in a global object, so they are cleared
 * after every test.
 */
package app.flow

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import k0.b2_2
import k0.z0_2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow.SUSPEND
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import l3.a0_2
import l3.k0_2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

@Suppress("UNCHECKED_CAST")
class JobsTest {
    /**
     * Casting the worker to a suspend scope block lets launch and coroutineScope run it directly.
     */
    private fun run(worker: SuspendWorker) = worker as suspend CoroutineScope.() -> Unit

    /**
     * applyObservers is process-wide. Without clearing it, an observer added here, such as the
     * throwing one, would run again in later tests.
     */
    @After
    fun clearObservers() = u0.m_2.applyObservers.clear()

    @Test
    fun bufferedFlowProducesOnTheFlowsContext() {
        val threads = ArrayList<String>()
        val upstream = flow { for (i in 1..3) emit(i.also { threads += Thread.currentThread().name }) }
        // The caller's context has no dispatcher, so the producer runs on the default one.
        val done = CompletableFuture<List<Any?>>()
        // The result goes to a future through a plain continuation, so no event loop from
        // runBlocking acts as a dispatcher.
        suspend { BufferedFlow(upstream, EmptyCoroutineContext, 1, SUSPEND).toList() }
            .startCoroutine(Continuation(EmptyCoroutineContext) { it.fold(done::complete, done::completeExceptionally) })
        assertEquals(listOf(1, 2, 3), done.get(5, SECONDS))
        assertTrue(threads.toString(), threads.all { it.startsWith("DefaultDispatcher") })

        threads.clear()
        // Every upstream emission must run on this single named thread. use closes the dispatcher
        // afterwards.
        Executors.newSingleThreadExecutor { Thread(it, "own") }.asCoroutineDispatcher().use { own ->
            assertEquals(listOf(1, 2, 3), runBlocking { BufferedFlow(upstream, own, 1, SUSPEND).toList() })
        }
        assertTrue(threads.toString(), threads.size == 3 && threads.all { it.startsWith("own") })
    }

    @Test
    fun bufferedFlowRethrowsTheUpstreamFailure() {
        // The value 1 is buffered first, yet the collector still ends with this same IOException.
        val upstream = flow { emit(1); throw IOException("upstream") }
        val e = assertThrows(IOException::class.java) {
            runBlocking { BufferedFlow(upstream, EmptyCoroutineContext, 1, SUSPEND).collect() }
        }
        assertEquals("upstream", e.message)
    }

    @Test
    fun runnerRunsItsBlockOnTheState() = runBlocking {
        val state = z0_2()
        var scope: CoroutineScope? = null
        // delay forces a real suspension, so the runner must resume the caller's continuation
        // rather than return a result. The scope is kept to check that its job had finished.
        val runner = b2_2 { s, st -> delay(20); scope = s; st.value = "done" }
        coroutineScope(run(SuspendWorker(runner, state, null, 1)))
        assertEquals("done", state.value)
        assertTrue(scope!!.coroutineContext[Job]!!.isCompleted)
    }

    @Test
    fun runnerFailureReachesTheCaller() {
        // A failure after suspending must reach coroutineScope's caller unchanged.
        val runner = b2_2 { _, _ -> delay(1); throw IOException("block") }
        val e = assertThrows(IOException::class.java) {
            runBlocking { coroutineScope(run(SuspendWorker(runner, z0_2(), null, 1))) }
        }
        assertEquals("block", e.message)
    }

    @Test
    fun storeDataGivesTheValueThenEachChangeUntilFinal() = runBlocking {
        val scope = CoroutineScope(Job())
        val store = a0_2(scope) { "a" }
        val values = Channel<Any?>(Channel.UNLIMITED)
        // The read happens lazily on the first collection, giving "a" at version 0.
        val collector = launch { data(store).collect { values.send(it) } }
        assertEquals("a", values.receive())
        update(store) { "b" }
        assertEquals("b", values.receive())
        // The actor only publishes a new state when the transformed value differs, so this update
        // emits nothing and the next value received is "c".
        update(store) { "b" }
        update(store) { "c" }
        assertEquals("c", values.receive())
        // The data flow's start block counted exactly one collector in.
        assertEquals(1, store.collectors.get())

        // Once the state turns final, the test expects the collection to end normally with no
        // extra value, and the completion block to count the collector out to 0.
        scope.cancel()
        collector.join()
        assertTrue(!collector.isCancelled && values.isEmpty)
        assertEquals(0, store.collectors.get())
    }

    @Test
    fun storeDataThrowsTheReadFailureAndReadsAgain() = runBlocking {
        var fail = true
        val store = a0_2(CoroutineScope(Job())) { if (fail) throw IOException("read") else "a" }
        // The read failure is stored as a failed state and thrown to the collector.
        val e = assertThrows(IOException::class.java) { runBlocking { data(store).first() } }
        assertEquals("read", e.message)
        fail = false
        // A failed state is read again on the next access, so clearing fail yields "a".
        assertEquals("a", data(store).first())
    }

    @Test
    fun updateReturnsTheNewValue() = runBlocking {
        val store = a0_2(CoroutineScope(Job())) { 1 }
        assertEquals(2, update(store) { (it as Int) + 1 })
        assertEquals(3, update(store) { (it as Int) + 1 })
    }

    @Test
    fun concurrentUpdatesAreAppliedOneAtATime() = runBlocking {
        val store = a0_2(CoroutineScope(Job())) { 1 }
        // Twenty updates from Default threads each pass through the actor's queue one at a time.
        // Every one therefore sees the previous result, and the results are exactly 2..21 in some
        // order.
        val results = (1..20).map { async(Dispatchers.Default) { update(store) { delay(1); (it as Int) + 1 } } }.awaitAll()
        assertEquals((2..21).toSet(), results.toSet())
        // 22 confirms that none of the twenty increments was lost.
        assertEquals(22, update(store) { (it as Int) + 1 })
    }

    @Test
    fun failedUpdatesThrow() {
        val job = Job()
        val store = a0_2(CoroutineScope(job)) { 1 }
        // The failure completes the ack exceptionally and leaves the state unchanged, so the next
        // update goes from 1 to 2.
        val e = assertThrows(IOException::class.java) { runBlocking { update(store) { throw IOException("transform") } } }
        assertEquals("transform", e.message)
        assertEquals(2, runBlocking { update(store) { (it as Int) + 1 } })

        // The completion handler marks the state final and closes the queue with this cause. Later
        // sends then fail with "gone".
        job.cancel(CancellationException("gone"))
        runBlocking { job.join() }
        assertTrue(store.h.n() is k0_2)
        val cause = assertThrows(CancellationException::class.java) { runBlocking { update(store) { 0 } } }
        assertEquals("gone", cause.message)

        val ended = Job()
        val closed = a0_2(CoroutineScope(ended)) { 1 }
        // Completing normally gives a null cause, so the closed queue throws
        // ClosedSendChannelException instead.
        ended.complete()
        assertThrows(ClosedSendChannelException::class.java) { runBlocking { update(closed) { 0 } } }

        // An update sent while the scope is ending fails with its cause instead of waiting.
        val busy = Job()
        val queued = a0_2(CoroutineScope(busy)) { 1 }
        val gate = CompletableDeferred<Unit>()
        val queuedCause = runBlocking {
            // The NonCancellable child keeps busy cancelling but not complete, so the completion
            // handler has not run yet when the update is sent.
            launch(busy, CoroutineStart.UNDISPATCHED) { withContext(NonCancellable) { gate.await() } }
            busy.cancel(CancellationException("gone"))
            // UNDISPATCHED sends the update at once, so its message is already queued before the
            // gate opens.
            val pending = async(start = CoroutineStart.UNDISPATCHED) { runCatching { update(queued) { 2 } } }
            // Opening the gate lets busy complete. The handler then drains the queued message and
            // fails its ack with the cancellation cause. withTimeout turns a hang into a failure.
            gate.complete(Unit)
            withTimeout(5000) { pending.await() }.exceptionOrNull()
        }
        assertEquals("gone", queuedCause?.message)
    }

    @Test
    fun signalsSendApplyNotifications() = runBlocking {
        val seen = ArrayList<Set<Any?>>()
        u0.m_2.applyObservers += { seen += it.toSet() }
        u1.m1_2.b.set(true)
        u0.m_2.j.h!!.addAll(listOf("x", "y"))
        val signals = Channel<Any?>()
        // The signals channel has no buffer, so each send waits until the worker receives it.
        val worker = launch(block = run(SuspendWorker(signals, null, 5)))
        signals.send(Unit)
        signals.send(Unit)
        signals.close()
        worker.join()
        // Two signals produce one notification, carrying both modified objects. Afterwards the
        // global set is empty and the flag cleared.
        assertEquals(listOf(setOf("x", "y")), seen)
        assertTrue(u0.m_2.j.h!!.isEmpty() && !u1.m1_2.b.get())
    }

    @Test
    fun failingObserverCancelsTheSignals() {
        u0.m_2.applyObservers += { throw IOException("observer") }
        u0.m_2.j.h!!.add("x")
        val signals = Channel<Any?>(Channel.UNLIMITED)
        signals.trySend(Unit)
        // The first signal hands "x" to the throwing observer, and its IOException ends the
        // worker.
        val e = assertThrows(IOException::class.java) { runBlocking { coroutineScope(run(SuspendWorker(signals, null, 5))) } }
        assertEquals("observer", e.message)
        val cause = runBlocking { signals.receiveCatching() }.exceptionOrNull()
        // The worker consumed the channel, so its failure cancelled it with this
        // kotlinx.coroutines message.
        assertEquals("Channel was consumed, consumer had failed", cause?.message)
    }

    @Test
    fun interactionIsEmittedThenTheHandleDisposed() = runBlocking {
        val source = x.f_2()
        val press = x.h_2()
        var disposed = false
        // The subscription must exist before the worker emits, or the emission would reach no one.
        val got = async(start = CoroutineStart.UNDISPATCHED) { source.interactions.first() }
        launch(block = run(SuspendWorker(source, press, DisposableHandle { disposed = true }, null, 7))).join()
        assertSame(press, got.await())
        assertTrue(disposed)
        // A null handle must not stop the run. With no subscriber left, the emit returns without
        // delivery.
        launch(block = run(SuspendWorker(source, press, null, null, 7))).join()
    }
}
