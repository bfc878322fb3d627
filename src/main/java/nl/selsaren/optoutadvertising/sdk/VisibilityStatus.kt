/*
 * Immutable snapshot of the three flags that an ad view's viewability is derived from.
 */
package nl.selsaren.optoutadvertising.sdk

data class VisibilityStatus(
  val isOnScreen: Boolean,
  val isWindowActive: Boolean,
  val isWithinLazyloadBounds: Boolean
)
