package k0

import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.CoroutineScope

/** The state that a runner's block works on. */
class z0_2(var a: Any? = null)

/** A runner: [a] starts block [b] on a scope and a state, resuming [a]'s continuation when it ends. */
class b2_2(val b: suspend (CoroutineScope, z0_2) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    fun a(scope: CoroutineScope, state: z0_2, cont: Continuation<*>) =
        suspend { b(scope, state) }.startCoroutine(cont as Continuation<Unit>)
}

/** Kind 1: unregisters listener [c] from tracker [b]'s backend. */
class x1(val a: Int, val b: Any?, val c: Any?) : Function0<Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = (b as l4.b_2).b.b(c as Consumer<Any?>)
}
