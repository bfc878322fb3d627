/*
 * Describes the device facts exposed, with an optional advertising ID.
 */
package nl.selsaren.optoutadvertising.sdk.datacollection

internal interface DeviceDataCollector {
    val os: String
    val osVersion: String
    val sdkVersion: String
    val deviceType: String
    val advertisingId: String?
}
