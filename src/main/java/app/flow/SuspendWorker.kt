/*
 * Holds eight suspend bodies in one two-argument lambda, and kind picks which one runs. invoke
 * calls create, which builds a fresh copy that shares the captured arguments and takes the
 * caller's continuation. It then starts that copy with invokeSuspend. Each body is a small state
 * machine: label records the suspension point it stopped at, and first and receiver are reused to
 * carry live values across a suspension. The bodies cover several jobs: running a BufferedFlow
 * through a producer channel, reading a store's state and collecting a chain of flows from it,
 * offering a message to a channel, registering a listener, draining a channel, and forwarding a
 * value to a source.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package app.flow

import android.app.Activity

import com.applovin.impl.ha

import d7.d0_2
import d7.j0_2

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import k0.b2_2
import k0.x1
import k0.z0_2

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.ThrowingCollector
import kotlinx.coroutines.launch

import l3.a0_2
import l3.k0_2
import l3.l0_2
import l3.m0_2
import l3.s0_2
import l3.t0_2

import u1.m1_2

/**
 * Suspend lambda whose body is selected by [kind].
 */
class SuspendWorker : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resumption point of the running body. It is 0 on first entry and is set just before each
     * suspending call, so that the next invokeSuspend continues from there. A label value that a
     * body does not handle throws IllegalStateException.
     */
    var label: Int = 0
    /**
     * Selects both the body that invokeSuspend runs and the copy that create builds. Kinds 0 to 6
     * have their own branches, and any other value runs the last branch, which create always
     * copies as 7.
     */
    val kind: Int
    /**
     * Holds a constructor argument for most kinds. Kinds 2 and 5 overwrite it with the state or
     * the iterator so that value survives a suspension.
     */
    var first: Any? = null
    /**
     * For kinds 0 to 4, create sets this to the lambda's first argument, a scope or a collector.
     * Kinds 6 and 7 get it from the constructor, and kind 5 leaves it null until its body stores
     * the channel here.
     */
    var receiver: Any? = null
    val second: Any?

    constructor(first: Any?, second: Any?, completion: Continuation<*>?, kind: Int) : super(2, completion as Continuation<Any?>?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Used by kinds 2 and 5, which keep their only captured argument in second and leave first
     * null.
     */
    constructor(second: Any?, completion: Continuation<*>?, kind: Int) : super(2, completion as Continuation<Any?>?) {
        this.kind = kind
        this.second = second
    }

    /**
     * Always builds kind 3, with the store in first and the block in second.
     */
    constructor(store: a0_2, block: Function2<*, *, *>, completion: Continuation<*>?) : super(2, completion as Continuation<Any?>?) {
        this.kind = 3
        this.first = store
        this.second = block
    }

    /**
     * Used by kinds 6 and 7. The source goes into receiver rather than first, so create can pass
     * it on without using the lambda argument.
     */
    constructor(
        source: x.f_2,
        interaction: x.e_2,
        second: Any?,
        completion: Continuation<*>?,
        kind: Int
    ) : super(2, completion as Continuation<Any?>?) {
        this.kind = kind
        this.receiver = source
        this.first = interaction
        this.second = second
    }

    /**
     * Builds a new instance on every call, carrying the same captured values and kind. For kinds 0
     * to 4 the value argument is bound to receiver. Kind 5 ignores the value, and kinds 6 and 7
     * keep their own receiver, so a kind of 8 or more comes back as 7.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        when (this.kind) {
            0 -> {
                val task = SuspendWorker(this.first, this.second, completion, 0)
                task.receiver = value
                return task
            }

            1 -> {
                val task = SuspendWorker(this.first, this.second, completion, 1)
                task.receiver = value
                return task
            }

            2 -> {
                val task = SuspendWorker(this.second, completion, 2)
                task.receiver = value
                return task
            }

            3 -> {
                val task = SuspendWorker(this.first as a0_2, this.second as Function2<*, *, *>, completion)
                task.receiver = value
                return task
            }

            4 -> {
                val task = SuspendWorker(this.first, this.second, completion, 4)
                task.receiver = value
                return task
            }

            5 -> {
                return SuspendWorker(this.second, completion, 5)
            }

            6 -> {
                return SuspendWorker(receiver as x.f_2, first as x.e_2, second, completion, 6)
            }

            else -> {
                return SuspendWorker(receiver as x.f_2, first as x.e_2, second, completion, 7)
            }
        }
    }

    /**
     * Runs the body on a fresh copy from create, so this instance's own label and fields are never
     * advanced by invoke.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as SuspendWorker).invokeSuspend(Result.success(Unit))
    }

    /**
     * Each branch returns COROUTINE_SUSPENDED when a call it makes suspends, and is entered again
     * with that call's result once resumed. result.getOrThrow rethrows any failure delivered on
     * resumption.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.kind) {
            // Runs a BufferedFlow. It opens a channel with the flow's capacity and overflow
            // policy, starts a producer coroutine on it whose block is FlowTask kind 0 over the
            // flow, and passes the producer and the collector to d0_2.f. If d0_2.f suspends, the
            // body resumes at label 1.
            0 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = this.receiver as CoroutineScope
                        val collector = this.first as FlowCollector<Any?>
                        val flow = this.second as BufferedFlow
                        val context = flow.context
                        val capacity = flow.capacity
                        // capacity -3 is replaced by -2 for the producer
                        val produceCapacity = if (capacity == Channel.OPTIONAL_CHANNEL) Channel.BUFFERED else capacity
                        val overflow = flow.overflow
                        val producerBlock = FlowTask(flow, null, 0)
                        val channel = Channel<Any?>(produceCapacity, overflow)
                        val combined = a7.a0_2.f(scope.coroutineContext, context, true)
                        val defaultDispatcher = Dispatchers.Default
                        // the default dispatcher is added when the context has no interceptor of its own
                        val producerContext =
                            if (combined !== defaultDispatcher && combined[ContinuationInterceptor] == null) {
                                combined + defaultDispatcher
                            } else {
                                combined
                            }
                        val producer = c7.p_2(producerContext, channel)
                        // CoroutineStart.ATOMIC keeps the producer from being cancelled before its
                        // block starts running.
                        producer.b0(CoroutineStart.ATOMIC, producer, producerBlock)
                        // The label is set before the call, so a suspension resumes in branch 1,
                        // which only checks for failure and returns Unit.
                        this.label = 1
                        if (d0_2.f(collector, producer, true, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> {
                        throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine"
                        )
                    }
                }
                return Unit
            }

            // Passes the scope and the z0_2 value to runner.a, with this lambda as the
            // continuation. Branch 1 returns Unit once resumed.
            1 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = this.receiver as CoroutineScope
                        val runner = first as b2_2
                        val state = second as z0_2
                        this.label = 1
                        runner.a(scope, state, this)
                        // the call's result is not used; this body always reports suspension here
                        return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> {
                        throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine"
                        )
                    }
                }
            }

            // Reads a state through a7.a0_2.s on the store's coroutine context. If the state is an
            // l3.c_2, it passes the state's b to collector.c. It then collects a chain of flows
            // built on store.h.b into the same collector.
            2 -> {
                val store = second as a0_2
                val collector: FlowCollector<Any?>
                val state: s0_2
                // Label 2 means collector.c suspended. The saved collector and state are read
                // back, and the body continues to the flow chain.
                if (this.label == 2) {
                    state = first as l3.c_2
                    collector = this.receiver as FlowCollector<Any?>
                    result.getOrThrow()
                } else {
                    val value: Any?
                    when (this.label) {
                        0 -> {
                            result.getOrThrow()
                            collector = this.receiver as FlowCollector<Any?>
                            this.receiver = collector
                            this.label = 1
                            value = a7.a0_2.s(store.c.coroutineContext, l3.l_2(store, null, 2), this)
                            if (value === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }

                        1 -> {
                            collector = this.receiver as FlowCollector<Any?>
                            value = result.getOrThrow()
                        }

                        3 -> {
                            result.getOrThrow()
                            return Unit
                        }

                        else -> {
                            throw IllegalStateException(
                                "call to 'resume' before 'invoke' with coroutine"
                            )
                        }
                    }
                    // The state types are checked in order. l3.c_2 continues after its b reaches
                    // the collector, t0_2 throws IllegalStateException, m0_2 throws its own b, and
                    // k0_2 ends with Unit. Any other type goes straight to the flow chain without
                    // passing a first value.
                    state = value as s0_2
                    if (state is l3.c_2) {
                        this.receiver = collector
                        this.first = state
                        this.label = 2
                        if (collector.c(state.b, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        if (state is t0_2) {
                            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        if (state is m0_2) {
                            throw state.b
                        }
                        if (state is k0_2) {
                            return Unit
                        }
                    }
                }

                // Each stage wraps the previous one, starting from the store's MutableStateFlow.
                // The d6.h_2 condition captures the state read above, and the chain ends with
                // d7.l_2 and l3.m_2 over the store.
                val updatesFlow = store.h.b as MutableStateFlow<Any?>
                val startBlock = l3.l_2(store, null, 0)
                val startedFlow = g5.e_2(11, startBlock, updatesFlow)
                val takeCondition = j0_2(2, null, 2)
                val filteredFlow = g5.e_2(13, startedFlow, takeCondition)
                val dropCondition = d6.h_2(state, null, 1)
                val newerFlow = g5.e_2(filteredFlow, dropCondition)
                val mappedFlow = a2.g_2(22, newerFlow)
                val completionBlock = l3.m_2(store, null)
                val finalFlow = d7.l_2(mappedFlow, completionBlock)
                // The saved collector and state are cleared before the last suspension, because
                // label 3 only checks the result and returns Unit.
                this.receiver = null
                this.first = null
                this.label = 3
                // A ThrowingCollector is not collected into; its stored exception e is thrown
                // before the chain starts.
                if (collector is ThrowingCollector) {
                    throw collector.e
                }
                return if (finalFlow.v(collector, this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
            }

            // Builds an l0_2 message holding the block, a fresh a7.m_2 object, the store's current
            // h.n() value and the caller's coroutine context. It offers that message to actor.d
            // without suspending, then returns whatever ack.Z returns.
            3 -> {
                val store = first as a0_2
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = this.receiver as CoroutineScope
                        val ack = a7.m_2(true)
                        // The ack is attached to no parent job and stays open; the same object is
                        // placed in the message below.
                        ack.M(null)
                        val currentState = store.h.n()
                        val message = l0_2(
                            second as Function2<*, *, *>,
                            ack,
                            currentState,
                            scope.coroutineContext
                        )

                        val actor = store.l
                        // trySend never suspends. A closed channel throws its cause, or
                        // ClosedSendChannelException if it closed without one, and any other
                        // failure throws IllegalStateException.
                        val sendResult = actor.d.trySend(message).holder
                        if (sendResult is ChannelResult.Closed) {
                            val cause = sendResult.cause
                            throw cause ?: ClosedSendChannelException(
                                "Channel was closed normally"
                            )
                        }
                        if (sendResult is ChannelResult.Failed) {
                            throw IllegalStateException("Check failed.")
                        }

                        // The counter goes up on every accepted message, and only the send that
                        // reads 0 launches FlowTask kind 10 on actor.b. For example, three quick
                        // sends read 0, 1 and 2 and launch once, unless the count is brought back
                        // to zero elsewhere.
                        if ((actor.a.b as AtomicInteger).getAndIncrement() == 0) {
                            actor.b.launch(
                                block = FlowTask(actor, null, 10) as suspend CoroutineScope.() -> Unit
                            )
                        }

                        // The label is set first, so that if Z suspends, the value it resumes with
                        // is returned unchanged from branch 1.
                        this.label = 1
                        return ack.Z(this)
                    }

                    1 -> {
                        return result.getOrThrow()
                    }

                    else -> {
                        throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine"
                        )
                    }
                }
            }

            // Registers a listener built over the producer scope through tracker.b.a for the
            // activity. It then passes an x1 object made from the tracker and that listener to
            // c7.j_2.b together with the scope, resuming at label 1.
            4 -> {
                val tracker = first as l4.b_2
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = receiver as ProducerScope<Any?>
                        val listener = com.applovin.impl.sdk.ad.d_2(2, scope)
                        val activity = second as Activity
                        tracker.b.a(activity, ha(1), listener)
                        val unregister = x1(1, tracker, listener)

                        this.label = 1
                        if (c7.j_2.b(scope, unregister, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> {
                        throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine"
                        )
                    }
                }
                return Unit
            }

            // Walks the channel in second until the iterator reports no more elements. For each
            // element it calls the iterator's c and resets m1_2.b to false. It runs u0.m_2.a only
            // when u0.m_2.j.h is non-empty, and that check is made while holding the lock on
            // u0.m_2.c.
            5 -> {
                val channel: ReceiveChannel<Any?>
                val resumedIterator: c7.b_2?
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        channel = second as Channel<Any?>
                        resumedIterator = null
                    }

                    1 -> {
                        resumedIterator = first as c7.b_2
                        channel = receiver as ReceiveChannel<Any?>
                    }

                    else -> {
                        throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine"
                        )
                    }
                }
                try {
                    val iterator: c7.b_2
                    var hasNext: Any?
                    if (resumedIterator == null) {
                        iterator = c7.b_2(channel)
                        this.receiver = channel
                        this.first = iterator
                        this.label = 1
                        hasNext = iterator.b(this)
                        if (hasNext === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        iterator = resumedIterator
                        hasNext = result.getOrThrow()
                    }
                    while (hasNext as Boolean) {
                        iterator.c()
                        m1_2.b.set(false)
                        val changed = synchronized(u0.m_2.c) {
                            u0.m_2.j.h?.isNotEmpty() == true
                        }
                        if (changed) {
                            u0.m_2.a()
                        }

                        // The channel and iterator are stored again before every suspending call,
                        // because a resumption at label 1 reads them back from these fields.
                        this.receiver = channel
                        this.first = iterator
                        this.label = 1
                        hasNext = iterator.b(this)
                        if (hasNext === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                } catch (th: Throwable) {
                    // the channel is cancelled with the failure, wrapped unless it already is a cancellation
                    val cause = th as? CancellationException
                        ?: CancellationException(
                            "Channel was consumed, consumer had failed"
                        ).apply { initCause(th) }
                    channel.cancel(cause)
                    throw th
                }
                // Running out of elements still cancels the channel, with a null cause, so both
                // the normal path and the failure path end with the channel cancelled.
                channel.cancel(null)
                return Unit
            }

            // Passes v.g_2.a to a7.a0_2.d, then hands the x.h_2 value to source.a, and only
            // afterwards stores that value in w_3 of the v.f_2 held in second. Label 2 does the
            // store when source.a suspended.
            6 -> {
                val press = first as x.h_2
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val delayMillis = v.g_2.a
                        this.label = 1
                        if (a7.a0_2.d(delayMillis, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    2 -> {
                        result.getOrThrow()
                        (this.second as v.f_2).w_3 = press
                        return Unit
                    }

                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine"
                    )
                }
                val source = receiver as x.f_2
                // Label 2 is set before calling source.a, so that the store into w_3 still happens
                // if the call suspends.
                this.label = 2
                if (source.a(press, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                (this.second as v.f_2).w_3 = press
                return Unit
            }

            else -> {
                // Passes the x.e_2 value to source.a. Once that returns or resumes, it disposes
                // the handle in second if one is present; a null handle is skipped.
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val source = this.receiver as x.f_2
                        val interaction = this.first as x.e_2
                        this.label = 1
                        if (source.a(interaction, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        result.getOrThrow()
                    }

                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine"
                    )
                }
                val handle = second as DisposableHandle?
                handle?.dispose()
                return Unit
            }
        }
    }
}
