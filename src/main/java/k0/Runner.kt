package k0

import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.CoroutineScope

/** The state that a runner's block works on. */
class z0_2(var value: Any? = null)

/** A runner: [a] starts [block] on a scope and a state, resuming [a]'s continuation when it ends. */
class b2_2(val block: suspend (CoroutineScope, z0_2) -> Unit) {
    /**
     * The block starts at once. [cont] is resumed with its result or exception.
     */
    @Suppress("UNCHECKED_CAST")
    fun a(scope: CoroutineScope, state: z0_2, cont: Continuation<*>) =
        suspend { block(scope, state) }.startCoroutine(cont as Continuation<Unit>)
}

/** Kind 1: unregisters [listener] from [tracker]'s backend. */
class x1(val kind: Int, val tracker: l4.b_2, val listener: Consumer<Any?>) : Function0<Unit> {
    /**
     * Detaches [listener] and its configuration callbacks. A listener that is not registered is
     * ignored.
     */
    override fun invoke() = tracker.b.b(listener)
}
