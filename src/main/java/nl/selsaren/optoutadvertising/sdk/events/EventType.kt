/*
 * Event kinds; raw is the string sent as the type parameter.
 */
package nl.selsaren.optoutadvertising.sdk.events

enum class EventType(val raw: String) {
    ERROR("error")
}
