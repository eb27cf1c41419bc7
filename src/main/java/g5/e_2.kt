package g5

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

/** Kind 11: flow [c] started by block [b]. Kind 13: flow [b] taken while [c] holds. Else: flow [b] dropped while [c] holds. */
@Suppress("UNCHECKED_CAST")
class e_2(val kind: Int, val b: Any?, val c: Any?) : Flow<Any?> {
    /**
     * Kind 0 falls to the last branch: [flow] dropped while [predicate] holds.
     */
    constructor(flow: Flow<Any?>, predicate: Function2<*, *, *>) : this(0, flow, predicate)

    /**
     * Kind 11 swaps roles: [b] is the block and [c] the flow.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = when (kind) {
        11 -> (c as Flow<Any?>).onStart(b as suspend FlowCollector<Any?>.() -> Unit)
        13 -> (b as Flow<Any?>).takeWhile(c as suspend (Any?) -> Boolean)
        else -> (b as Flow<Any?>).dropWhile(c as suspend (Any?) -> Boolean)
    }.collect(collector)
}
