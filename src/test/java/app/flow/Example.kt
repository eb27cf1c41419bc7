/*
 * Two helpers build on SuspendWorker, and the tests use them too: update runs a kind-3 worker in
 * coroutineScope, and data wraps a kind-2 worker in flow. main applies two updates to a store
 * whose read gives 1, prints data's first value and a buffered flow's list, then cancels the
 * store's scope.
 */
package app.flow

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import l3.a0_2

/** Updates [store] through its write actor (kind 3) and returns the new value. */
@Suppress("UNCHECKED_CAST")
suspend fun update(store: a0_2, transform: suspend (Any?) -> Any?): Any? =
    coroutineScope(SuspendWorker(store, transform as Function2<*, *, *>, null) as suspend CoroutineScope.() -> Any?)

/** The data of [store] (kind 2). */
@Suppress("UNCHECKED_CAST")
fun data(store: a0_2) = flow(SuspendWorker(store, null, 2) as suspend FlowCollector<Any?>.() -> Unit)

fun main() = runBlocking {
    val scope = CoroutineScope(Job())
    val store = a0_2(scope) { 1 }
    // The first update reads 1 and stores 2. The second gives 2 * 10 = 20, which data's first
    // value then shows.
    println("update: " + update(store) { (it as Int) + 1 })
    println("update: " + update(store) { (it as Int) * 10 })
    println("data: " + data(store).first())
    println("buffered: " + BufferedFlow(flowOf(1, 2, 3), EmptyCoroutineContext, 1, BufferOverflow.SUSPEND).toList())
    scope.cancel()
}
