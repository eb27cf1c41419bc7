package d6

import kotlin.coroutines.Continuation
import l3.c_2

/** Kind 1: whether a state is data no newer than the [start] state. */
class h_2(val start: Any?, completion: Continuation<*>?, val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Only data states give true; [start] is cast only in that case.
     */
    override fun invoke(p1: Any?, p2: Any?) = p1 is c_2 && p1.version <= (start as c_2).version
}
