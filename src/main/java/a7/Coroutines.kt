package a7

import app.flow.suspendCall
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias x_2 = CoroutineScope
typealias y_2 = CoroutineStart
typealias h0_2 = DisposableHandle

object g0_2 {
    val a = Dispatchers.Default
}

@Suppress("UNCHECKED_CAST")
object a0_2 {
    /** [context] plus [added]. */
    fun f(context: CoroutineContext, added: CoroutineContext, isNewCoroutine: Boolean) = context + added

    /** withContext. */
    fun s(context: CoroutineContext, block: Function2<*, *, *>, cont: Continuation<*>) =
        suspendCall(cont) { withContext(context, block as suspend CoroutineScope.() -> Any?) }

    /** launch, with the default context when [context] is null. */
    fun k(scope: CoroutineScope, context: CoroutineContext?, block: Function2<*, *, *>, mask: Int) =
        scope.launch(context ?: EmptyCoroutineContext, block = block as suspend CoroutineScope.() -> Unit)

    /** delay. */
    fun d(millis: Long, cont: Continuation<*>) = suspendCall(cont) { delay(millis) }
}

/** An ack: [M] attaches it to a parent job (null: none), [Z] awaits what it is completed with. */
class m_2(active: Boolean) {
    lateinit var a: CompletableDeferred<Any?>

    fun M(parent: Job?) {
        a = CompletableDeferred(parent)
    }

    fun Z(cont: Continuation<*>) = suspendCall(cont) { a.await() }
}
