package app.flow

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import l3.c_2
import l3.l0_2
import l3.l_2
import l3.m0_2
import l3.WriteActor

/**
 * Kind 0: the producer of a [BufferedFlow] (the [target]), sending each upstream value into the
 * producer scope. Kind 10: the consumer of a store's write actor (the [target]).
 */
@Suppress("UNCHECKED_CAST")
class FlowTask(val target: Any?, completion: Continuation<*>?, val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendCall(p2 as Continuation<*>) {
        // Kind 0 gets the producer's send channel as [p1]. Every other kind is treated as the
        // write-actor consumer.
        if (kind == 0) {
            (target as BufferedFlow).flow.collect { (p1 as SendChannel<Any?>).send(it) }
        } else {
            consume(target as WriteActor)
        }
    }

    /** Handles messages while the actor's count, decremented after each, is not 0. */
    private suspend fun consume(actor: WriteActor) {
        // Shared with the senders: the count of messages queued and not yet handled.
        val count = actor.a.b as AtomicInteger
        // One message is received before the count is checked. The loop stops when the decrement
        // reaches 0.
        do {
            val message = actor.d.receive() as l0_2
            try {
                // Reads the store first when its state is unread or failed. A failed read fails
                // this message only.
                val state = (l_2(actor.store, null, 2) as suspend Any?.() -> Any?)(null)
                if (state is m0_2) throw state.b
                val data = state as c_2
                // The transform runs in the sender's context, one message at a time. The next
                // message waits until this state is written.
                val value = withContext(message.context) { (message.transform as suspend (Any?) -> Any?)(data.b) }
                // An equal value keeps the state and version, so collectors see no new item.
                // Version 3 with a new value gives version 4.
                if (value != data.b) (actor.store.h.b as MutableStateFlow<Any?>).value = c_2(value, data.version + 1)
                message.ack.deferred.complete(value)
            } catch (e: Throwable) {
                // A failure fails only this message's ack, and the loop goes on with the next.
                message.ack.deferred.completeExceptionally(e)
            }
        } while (count.decrementAndGet() != 0)
    }
}
