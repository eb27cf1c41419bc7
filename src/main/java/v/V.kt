package v

import android.view.ViewConfiguration

/**
 * Read once, on first use of this object, from the platform's tap timeout.
 */
object g_2 {
    /** The tap delay in milliseconds. */
    val a = ViewConfiguration.getTapTimeout().toLong()
}

/** A node; [w_3] is the press shown on it. */
class f_2 {
    /**
     * Null while no press is shown.
     */
    var w_3: x.h_2? = null
}
