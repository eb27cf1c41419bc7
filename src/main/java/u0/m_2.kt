package u0

/** A snapshot: [h] is its set of modified objects. */
class Snapshot(var h: MutableSet<Any?>?)

/** The snapshot system: lock [c], global snapshot [j] and [applyObservers]. */
object m_2 {
    val c = Any()
    val j = Snapshot(HashSet())
    val applyObservers = ArrayList<(Set<Any?>) -> Unit>()

    /** Hands the global snapshot's modified objects to the apply observers and starts an empty set. */
    fun a() {
        // The set is swapped under [c], and observers run outside the lock. A null set counts as
        // empty.
        val modified = synchronized(c) { j.h.orEmpty().also { j.h = HashSet() } }
        applyObservers.forEach { it(modified) }
    }
}
