/*
 * Serialises the request to JSON, POSTs it to the advertisement URL that the companion builds
 * once, and parses the reply array into ads.
 */
package nl.selsaren.optoutadvertising.sdk.network

import androidx.annotation.WorkerThread
import java.net.URL
import org.json.JSONArray

internal class AdsApiImpl(
    private val networkDataRequester: NetworkDataRequester = NetworkDataRequester,
) : AdsApi {

    @WorkerThread
    override fun getAds(adRequest: AdRequestDto): List<AdResponse> {
        val requestString = adRequest.toJson().toString()
        val responseString = networkDataRequester.postData(url, requestString)

        // Only an empty body is rejected here; "[]" passes and yields an empty list, and non-array
        // JSON makes JSONArray throw.
        if (responseString == "") {
            throw Exception("No ad returned")
        }
        val responseJsonArray = JSONArray(responseString)
        return responseJsonArray.toAdResponse()
    }

    companion object {
        private val url: URL = UrlBuilder.buildUrl(Endpoint.Advertisement, emptyMap())
    }
}
