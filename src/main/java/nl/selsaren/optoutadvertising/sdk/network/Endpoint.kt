/*
 * A closed set of endpoints, each a singleton returning a fixed, ordered list of path components;
 * because the interface is sealed, a `when` over Endpoint needs no else.
 */
package nl.selsaren.optoutadvertising.sdk.network

internal sealed interface Endpoint {
    fun getPathComponents(): List<String>

    object Advertisement : Endpoint {
        override fun getPathComponents(): List<String> {
            return listOf("prebid", "display")
        }
    }

    object Consent : Endpoint {
        override fun getPathComponents(): List<String> {
            return listOf("optoutconsent")
        }
    }

    object Event : Endpoint {
        override fun getPathComponents(): List<String> {
            return listOf("event", "mraid")
        }
    }
}
