package l4

/** A window-layout tracker over backend [b]. */
class b_2(val b: m4.a_2)
