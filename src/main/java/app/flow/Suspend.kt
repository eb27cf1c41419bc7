package app.flow

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs [block] with [cont] as its completion: the result, or COROUTINE_SUSPENDED when [cont] is
 * resumed later. Every member that takes a continuation goes through here.
 */
@Suppress("UNCHECKED_CAST")
fun <T> suspendCall(cont: Continuation<*>, block: suspend () -> T): Any? =
    block.startCoroutineUninterceptedOrReturn(cont as Continuation<T>)

/** The scope's context. */
fun CoroutineScope.c(): CoroutineContext = coroutineContext

/** Emits [value] into the collector. */
fun FlowCollector<Any?>.c(value: Any?, cont: Continuation<*>): Any? = suspendCall(cont) { emit(value) }

/** Tries to send [message]: c7.h_2 when the channel is closed, c7.i_2 when the send failed. */
fun Channel<Any?>.r(message: Any?): Any? {
    val result = trySend(message)
    return if (result.isClosed) c7.h_2(result.exceptionOrNull()) else if (result.isFailure) c7.i_2() else Unit
}

/** Cancels the channel with [cause]. */
fun ReceiveChannel<*>.b(cause: CancellationException?) = cancel(cause)

/** Whether the set holds anything. */
fun Set<*>.h(): Boolean = isNotEmpty()
