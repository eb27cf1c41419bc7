package u1

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Atomic, so any thread may set or clear it.
 */
object m1_2 {
    /** Whether apply notifications have been sent. */
    val b = AtomicBoolean()
}
