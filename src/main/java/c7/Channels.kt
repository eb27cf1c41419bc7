package c7

import app.flow.suspendCall
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
object j_2 {
    /** awaitClose, running [block] when the producer's channel is closed. */
    fun b(scope: ProducerScope<*>, block: Function0<*>, cont: Continuation<*>) =
        suspendCall(cont) { scope.awaitClose(block as () -> Unit) }
}

/** An iterator: [b] is hasNext, [c] is next. */
class b_2(channel: ReceiveChannel<Any?>) {
    /**
     * One iterator for the object's lifetime; hasNext and next share its state.
     */
    private val iterator = channel.iterator()

    fun b(cont: Continuation<*>) = suspendCall(cont) { iterator.hasNext() }

    /**
     * Call only after [b] returned true; otherwise next throws.
     */
    fun c() = iterator.next()
}

/** A producer over [queue] on [context]; [b0] runs its block with its own job and closes [queue] with the outcome. */
class p_2(context: CoroutineContext, private val queue: Channel<Any?>) : ProducerScope<Any?>, Channel<Any?> by queue {
    override var coroutineContext = context
        private set
    /**
     * Sends go through this object, which delegates them to [queue].
     */
    override val channel: SendChannel<Any?> get() = this

    @Suppress("UNCHECKED_CAST")
    fun b0(start: CoroutineStart, receiver: Any?, block: Function2<*, *, *>) {
        // Completion, normal or failed, closes [queue] with the cause. Receivers then end or see
        // the failure.
        CoroutineScope(coroutineContext).launch(start = start) {
            // The launched coroutine's context, with its job, replaces the given one.
            this@p_2.coroutineContext = coroutineContext
            (block as suspend Any?.() -> Unit)(receiver)
        }.invokeOnCompletion { queue.close(it) }
    }
}
