package nl.selsaren.optoutadvertising.sdk.utils

// 1 for true, 0 for false
fun Boolean.asIntegerString() = if (this) "1" else "0"

/**
 * Numeric form of asIntegerString: true gives 1, false gives 0.
 */
fun Boolean.toInt() = if (this) 1 else 0
