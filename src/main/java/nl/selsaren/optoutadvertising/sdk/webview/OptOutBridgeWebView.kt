package nl.selsaren.optoutadvertising.sdk.webview

private const val mraidJavaScriptObjectName = "mraidoptout"
