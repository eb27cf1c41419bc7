package a2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import l3.c_2

/** Holds [b]; [n] is its current value when it is a state flow. Kind 22: [b]'s data mapped to their values. */
class g_2(val kind: Int, val b: Any?) : Flow<Any?> {
    /**
     * Throws ClassCastException when [b] is not a state flow.
     */
    fun n(): Any? = (b as StateFlow<*>).value

    /**
     * Every item of [b] must be a c_2; any other state throws ClassCastException during
     * collection.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) =
        (b as Flow<*>).map { (it as c_2).b }.collect(collector)
}
