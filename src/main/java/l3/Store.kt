package l3

import a2.g_2
import app.flow.suspendCall
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow

/** A store's state. */
open class s0_2

/** Not yet read. */
class t0_2 : s0_2()

/** Data: the value [b] at [version]. */
class c_2(val b: Any?, val version: Int) : s0_2()

/** The read failed with [b]. */
class m0_2(val b: Throwable) : s0_2()

/** Final: the store's scope has ended. */
class k0_2 : s0_2()

/** An update message: its [transform], [ack], the [state] when sent, and the sender's [context]. */
class l0_2(val transform: Function2<*, *, *>, val ack: a7.m_2, val state: Any?, val context: CoroutineContext)

/**
 * A store in scope [c] whose value [read] reads. [h] holds its state flow, [l] is its write actor
 * and [collectors] counts its active data collectors. When [c] ends, the state becomes final, the
 * actor's channel is closed with the scope's cause, and updates still queued fail with it.
 */
class a0_2(val c: CoroutineScope, val read: suspend () -> Any?) {
    /**
     * Starts unread; the first reader's read fills it in.
     */
    val h = g_2(0, MutableStateFlow<Any?>(t0_2()))
    val l = WriteActor(this)
    val collectors = AtomicInteger()

    init {
        // An already completed job runs this handler at once, during construction.
        c.coroutineContext[Job]?.invokeOnCompletion {
            (h.b as MutableStateFlow<Any?>).value = k0_2()
            // The channel is closed before draining, so no send can add a message after the drain.
            l.d.close(it)
            while (true) {
                val queued = l.d.tryReceive().getOrNull() as l0_2? ?: break
                // A normal completion has no cause, so queued updates fail with
                // ClosedSendChannelException.
                queued.ack.deferred.completeExceptionally(it ?: ClosedSendChannelException("Channel was closed"))
            }
        }
    }
}

/** The write actor of [store]: [a] holds the count of pending messages, [b] is the scope, [d] the queue. */
class WriteActor(val store: a0_2) {
    val a = g_2(0, AtomicInteger())
    val b = store.c
    /**
     * Unlimited, so sending an update never suspends or fails for lack of space.
     */
    val d = Channel<Any?>(Channel.UNLIMITED)
}

/**
 * Kind 0: the data flow's start block, counting a collector in. Kind 2: the state of [store],
 * read first when it is not read yet or the read failed.
 */
class l_2(val store: a0_2, completion: Continuation<*>?, val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Kind 0 only counts the collector in and returns at once. Any other kind reads the state.
        if (kind == 0) {
            store.collectors.incrementAndGet()
            return Unit
        }
        return suspendCall(p2 as Continuation<*>) {
            val flow = store.h.b as MutableStateFlow<Any?>
            val state = flow.value
            // Unread and failed states both read again, so the next reader retries a failed read.
            if (state is t0_2 || state is m0_2) {
                // Two readers may both call read; only the first compareAndSet lands, and it keeps
                // any state a write set meanwhile. Read data starts at version 0.
                flow.compareAndSet(state, try { c_2(store.read(), 0) } catch (e: Throwable) { m0_2(e) })
                // This may be a failed state; the caller decides whether to throw it.
                flow.value
            } else {
                state
            }
        }
    }
}

/** The data flow's completion block, counting a collector out of [store]. */
class m_2(val store: a0_2, completion: Continuation<*>?) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Undoes the count added by kind 0 of l_2.
        store.collectors.decrementAndGet()
        return Unit
    }
}
