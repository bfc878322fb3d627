/*
 * Converts ad request data into org.json objects. AdRequestDto.toJson nests each slot's own JSON
 * in a "slots" array and flattens location into a single "gps" string. It writes gdpr through
 * toInt and wraps the gambling flag in a "rejections" object.
 */
@file:JvmName("AdRequestDtoKt")

package nl.selsaren.optoutadvertising.sdk.network

import androidx.annotation.WorkerThread

import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.utils.toInt

import org.json.JSONArray
import org.json.JSONObject

@WorkerThread
fun AdRequestDto.toJson(): JSONObject {
    val slotsJson = JSONArray(slots.map { it.toJson() })
    // Latitude 52.5 and longitude 4.25 give the string "52.5,4.25".
    val gps = location?.let { "${it.latitude},${it.longitude}" }
    return JSONObject()
        .put("publisher", publisher)
        .put("gdpr", gdpr.toInt())
        .put("gdpr_consent", gdprConsent)
        .put("slots", slotsJson)
        .putOpt("gps", gps)
        .putOpt("deviceId", deviceId)
        .put("device", device)
        .put("os", os)
        .put("osVersion", osVersion)
        .put("sdk_version", sdkVersion)
        .put("rejections", JSONObject().put("gambling", rejections.gambling))
}

@WorkerThread
fun AdSlot.toJson(): JSONObject {
    // An empty customParams map yields null here, so no "customs" key is written.
    val customs = if (customParams.isNotEmpty()) JSONObject(customParams) else null
    return JSONObject()
        .put("adSlot", adSlot)
        .put("id", adSlot)
        .putOpt("preview", preview)
        .putOpt("customs", customs)
}
