package a7

import app.flow.suspendCall
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
object a0_2 {
    /** [context] plus [added]. */
    fun f(context: CoroutineContext, added: CoroutineContext, isNewCoroutine: Boolean) = context + added

    /** withContext. */
    fun s(context: CoroutineContext, block: Function2<*, *, *>, cont: Continuation<*>) =
        suspendCall(cont) { withContext(context, block as suspend CoroutineScope.() -> Any?) }

    /** delay. */
    fun d(millis: Long, cont: Continuation<*>) = suspendCall(cont) { delay(millis) }
}

/** An ack: [M] attaches it to a parent job (null: none), [Z] awaits what it is completed with. */
class m_2(active: Boolean) {
    /**
     * Set only by [M]; calling [Z] before [M] throws UninitializedPropertyAccessException.
     */
    lateinit var deferred: CompletableDeferred<Any?>

    fun M(parent: Job?) {
        // A fresh deferred on each call. With a parent, the parent's cancellation cancels it, and
        // the parent does not complete before it does.
        deferred = CompletableDeferred(parent)
    }

    /**
     * Rethrows the exception the deferred was completed with exceptionally.
     */
    fun Z(cont: Continuation<*>) = suspendCall(cont) { deferred.await() }
}
