/*
 * Device and SDK details; advertisingId is the only nullable field.
 */
package nl.selsaren.optoutadvertising.sdk.model

data class DeviceInfo(
    val os: String,
    val osVersion: String,
    val sdkVersion: String,
    val deviceType: String,
    val advertisingId: String?
)
