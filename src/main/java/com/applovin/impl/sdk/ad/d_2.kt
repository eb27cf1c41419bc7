package com.applovin.impl.sdk.ad

import java.util.function.Consumer
import kotlinx.coroutines.channels.SendChannel

/** Kind 2: sends each value it accepts into the producer [scope], without suspending. */
class d_2(val kind: Int, val scope: SendChannel<Any?>) : Consumer<Any?> {
    override fun accept(value: Any?) {
        // A value the channel refuses, full or closed, is dropped without error.
        scope.trySend(value)
    }
}
