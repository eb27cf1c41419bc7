package app.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs [block] with [cont] as its completion: the result, or COROUTINE_SUSPENDED when [cont] is
 * resumed later. Every member that takes a continuation goes through here.
 */
@Suppress("UNCHECKED_CAST")
fun <T> suspendCall(cont: Continuation<*>, block: suspend () -> T): Any? =
    block.startCoroutineUninterceptedOrReturn(cont as Continuation<T>)

/** Emits [value] into the collector. */
fun FlowCollector<Any?>.c(value: Any?, cont: Continuation<*>): Any? = suspendCall(cont) { emit(value) }
