/*
 * Bundles the fields of an ad request, which AdRequestDto.toJson turns into a JSON object. The
 * nullable location and deviceId are left out of that JSON when null.
 */
package nl.selsaren.optoutadvertising.sdk.network

import android.location.Location

import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.model.Rejections

data class AdRequestDto(
    val publisher: String,
    val gdpr: Boolean,
    val gdprConsent: String,
    val slots: Collection<AdSlot>,
    val location: Location?,
    val deviceId: String?,
    val device: String,
    val os: String,
    val osVersion: String,
    val sdkVersion: String,
    val rejections: Rejections
)
