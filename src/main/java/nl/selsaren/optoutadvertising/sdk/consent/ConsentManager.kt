/*
 * Stores the GDPR flag and TCF string, then asks the consent endpoint on a background thread which
 * permissions follow from them. updateTransparencyAndConsent builds the gdpr and gdpr_consent
 * query parameters and starts a worker that fetches JSON and parses it into three volatile flags,
 * which keep their earlier values, initially false, until a reply is parsed.
 */
package nl.selsaren.optoutadvertising.sdk.consent

import androidx.annotation.WorkerThread
import java.net.URL
import nl.selsaren.optoutadvertising.sdk.network.Endpoint
import nl.selsaren.optoutadvertising.sdk.network.NetworkDataRequester
import nl.selsaren.optoutadvertising.sdk.network.UrlBuilder
import nl.selsaren.optoutadvertising.sdk.utils.asIntegerString
import org.json.JSONObject

internal class ConsentManager {

    internal var isGdprRequired = true
        private set

    internal var tcfString = ""
        private set

    /**
     * Volatile because the worker thread writes these flags while other threads read them.
     */
    @Volatile
    internal var idReadAllowed = false
        private set

    @Volatile
    internal var hasBasicConsent = false
        private set

    @Volatile
    internal var isLocationAllowed = false
        private set

    private val networkDataRequester = NetworkDataRequester

    fun updateTransparencyAndConsent(isGdprRequired: Boolean, tcfString: String) {
        this.isGdprRequired = isGdprRequired
        this.tcfString = tcfString

        val gdprRequiredParamValue = isGdprRequired.asIntegerString()
        val params = mapOf("gdpr" to gdprRequiredParamValue, "gdpr_consent" to tcfString)

        // Each call starts its own thread, so overlapping calls may finish in any order and the
        // last reply parsed wins.
        Thread {
            attemptToUpdateConsentValues(params)
        }.start()
    }

    @WorkerThread
    private fun attemptToUpdateConsentValues(params: Map<String, String>) {
        try {
            val response = makeNetworkCall(params)
            // Any exception leaves the flags unchanged, except that a missing key stops parsing
            // after the earlier flags were already set.
            parseJson(response)
        } catch (_: Exception) {}
    }

    @WorkerThread
    private fun makeNetworkCall(params: Map<String, String>): String {
        val url: URL = UrlBuilder.buildUrl(Endpoint.Consent, params)
        return networkDataRequester.requestData(url)
    }

    private fun parseJson(raw: String) {
        val jsonObject = JSONObject(raw)
        idReadAllowed = jsonObject.getBoolean("idReadAllowed")
        hasBasicConsent = jsonObject.getBoolean("basicConsent")
        isLocationAllowed = jsonObject.getBoolean("gpsAllowed")
    }
}
