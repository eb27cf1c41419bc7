package d7

import app.flow.suspendCall
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.receiveAsFlow
import l3.k0_2

/**
 * consumeAsFlow cancels the channel when collection ends, even on failure. receiveAsFlow leaves it
 * open for other receivers.
 */
object d0_2 {
    /** Emits all of [channel] into [collector], cancelling it at the end when [consume] is set. */
    fun f(collector: FlowCollector<Any?>, channel: ReceiveChannel<Any?>, consume: Boolean, cont: Continuation<*>) =
        suspendCall(cont) { collector.emitAll(if (consume) channel.consumeAsFlow() else channel.receiveAsFlow()) }
}

/** Kind 2: the predicate 'the store's state is not final'. */
class j0_2(arity: Int, completion: Continuation<*>?, val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Every state but final gives true, unread and failed included.
     */
    override fun invoke(p1: Any?, p2: Any?) = p1 !is k0_2
}

/** [flow] with [action] run on its completion; [v] collects it. */
class l_2(val flow: Flow<Any?>, val action: Function3<*, *, *, *>) : Flow<Any?> {
    /**
     * The action runs whether collection ends normally, fails or is cancelled. It gets the cause,
     * or null.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) =
        flow.onCompletion(action as suspend FlowCollector<Any?>.(Throwable?) -> Unit).collect(collector)

    fun v(collector: FlowCollector<Any?>, cont: Continuation<*>) = suspendCall(cont) { collect(collector) }
}
