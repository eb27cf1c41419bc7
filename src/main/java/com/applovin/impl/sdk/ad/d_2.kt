package com.applovin.impl.sdk.ad

import java.util.function.Consumer
import kotlinx.coroutines.channels.SendChannel

/** Kind 2: sends each value it accepts into the producer scope [b], without suspending. */
class d_2(val a: Int, val b: Any?) : Consumer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun accept(value: Any?) {
        (b as SendChannel<Any?>).trySend(value)
    }
}
