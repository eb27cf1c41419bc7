package x

import app.flow.suspendCall
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.MutableSharedFlow

/** An interaction. */
interface e_2

/** A press. */
class h_2 : e_2

/** An interaction source: [a] emits an interaction into [interactions]. */
class f_2 {
    /**
     * With no subscribers an emitted interaction is lost; with subscribers, emit waits for each.
     */
    val interactions = MutableSharedFlow<e_2>()

    fun a(interaction: e_2, cont: Continuation<*>) = suspendCall(cont) { interactions.emit(interaction) }
}
