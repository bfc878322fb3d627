/*
 * Combines location and device data behind one object by delegating each interface's members to a
 * collector built from the same context.
 */
package nl.selsaren.optoutadvertising.sdk.datacollection

import android.content.Context
import android.location.Location

internal class DataCollector(
    private val context: Context,
    private val locationDataCollector: LocationDataCollector = LocationDataCollectorImpl(context),
    private val deviceDataCollector: DeviceDataCollectorImpl = DeviceDataCollectorImpl(context)
) : LocationDataCollector by locationDataCollector,
    DeviceDataCollector by deviceDataCollector
