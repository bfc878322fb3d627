/*
 * Turns the ad server's JSON into immutable AdResponse values. An array of objects is mapped
 * element by element, and the private helpers convert each object's nested "meta" and "optOutExt"
 * objects. A missing required key makes org.json throw JSONException, and the exception aborts the
 * whole parse. The one exception is "noScaling", which falls back to false. containsGambling is
 * derived from the parsed tags and is not stored.
 */
package nl.selsaren.optoutadvertising.sdk.network

import androidx.annotation.WorkerThread
import org.json.JSONArray
import org.json.JSONObject

data class AdResponse(
    val id: String,
    val adSlot: String,
    val width: Int,
    val height: Int,
    val ad: String,
    val creativeId: String,
    val meta: Meta,
    val optOutExt: OptOutExt
) {

    /**
     * True only when a tag equals "GAMBLING" exactly; the match is case-sensitive, so "gambling"
     * does not count.
     */
    val containsGambling
        get() = optOutExt.tags.contains(GAMBLING_TAG)

    data class Meta(
        val networkId: String,
        val networkName: String,
        val agencyId: String,
        val agencyName: String,
        val advertiserId: String,
        val advertiserName: String,
        val advertiserDomains: List<String>,
    )

    data class OptOutExt(
        val noSafeFrame: Boolean,
        val tags: List<String>,
        val noScaling: Boolean,
    )

    private companion object {
        const val GAMBLING_TAG = "GAMBLING"
    }
}

@WorkerThread
private fun JSONObject.toMeta(): AdResponse.Meta {
    val advertiserDomainsJsonArray = getJSONArray("advertiserDomains")
    // Domains keep their array order; an empty array gives an empty list, while a missing key
    // throws.
    val advertiserDomains = buildList {
        for (i in 0 until advertiserDomainsJsonArray.length()) {
            add(advertiserDomainsJsonArray.getString(i))
        }
    }

    return AdResponse.Meta(
        networkId = getString("networkId"),
        networkName = getString("networkName"),
        agencyId = getString("agencyId"),
        agencyName = getString("agencyName"),
        advertiserId = getString("advertiserId"),
        advertiserName = getString("advertiserName"),
        advertiserDomains = advertiserDomains
    )
}

@WorkerThread
private fun JSONObject.toOptOutExt(): AdResponse.OptOutExt {
    val tagsJsonArray = getJSONArray("tags")
    val tags = buildList {
        for (i in 0 until tagsJsonArray.length()) {
            add(tagsJsonArray.getString(i))
        }
    }
    // noScaling is optional: an absent or unreadable value becomes false, whereas a missing
    // noSafeFrame throws.
    val noScale = try {
        getBoolean("noScaling")
    } catch (e: Exception) {
        false
    }

    return AdResponse.OptOutExt(
        noSafeFrame = getBoolean("noSafeFrame"),
        tags = tags,
        noScaling = noScale
    )
}

@WorkerThread
internal fun JSONObject.toAdResponse(): AdResponse {
    return AdResponse(
        id = getString("id"),
        adSlot = getString("adSlot"),
        width = getInt("width"),
        height = getInt("height"),
        ad = getString("ad"),
        creativeId = getString("creativeId"),
        meta = getJSONObject("meta").toMeta(),
        optOutExt = getJSONObject("optOutExt").toOptOutExt()
    )
}

@WorkerThread
internal fun JSONArray.toAdResponse(): List<AdResponse> {
    // Order is preserved and an empty array yields an empty list; one malformed element throws, so
    // no partial list is returned.
    return buildList {
        for (i in 0 until length()) {
            add(getJSONObject(i).toAdResponse())
        }
    }
}
