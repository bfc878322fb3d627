/*
 * Exposes the latest known location, or null when none exists.
 */
package nl.selsaren.optoutadvertising.sdk.datacollection

import android.location.Location

internal interface LocationDataCollector {
    val location: Location?
}
