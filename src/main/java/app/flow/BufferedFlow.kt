package app.flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [flow] produced on [context] into a channel of [capacity] and [overflow], then emitted from it (SuspendWorker kind 0). */
class BufferedFlow(
    val flow: Flow<Any?>,
    val context: CoroutineContext,
    val capacity: Int,
    val overflow: BufferOverflow
) : Flow<Any?> {
    /**
     * Each collect opens its own scope. The producer is cancelled when collection ends, and its
     * failure reaches the collector.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) =
        coroutineScope(SuspendWorker(collector, this, null, 0) as suspend CoroutineScope.() -> Unit)
}
