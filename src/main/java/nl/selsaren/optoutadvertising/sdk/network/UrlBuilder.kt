package nl.selsaren.optoutadvertising.sdk.network

import android.net.Uri

import java.net.URL

/**
 * Host of the ad server
 */
private const val host = "adserver.example"

internal object UrlBuilder {


    /**
     * [params] map containing the arguments for the requested endpoint
     * @return URL that has the path defined in [Endpoint.getPathComponents] and the arguments as query parameters
     */
    fun buildUrl(
        endpoint: Endpoint,
        params: Map<String, String>
    ): URL {
        // When the "optoutadvertising.server" system property is set, it replaces the default
        // https host; any path it carries is kept, with endpoint components appended after it.
        val builder: Uri.Builder = System.getProperty("optoutadvertising.server")?.let { Uri.parse(it).buildUpon() }
            ?: Uri.Builder().scheme("https").authority(host)
        with(builder) {
            endpoint.getPathComponents().forEach {
                appendPath(it)
            }
            params.forEach {
                appendQueryParameter(it.key, it.value)
            }
        }
        val url: Uri = builder.build()
        return URL(url.toString())
    }
}
