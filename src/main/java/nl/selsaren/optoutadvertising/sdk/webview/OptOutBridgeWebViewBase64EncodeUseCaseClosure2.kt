/*
 * Function object that creates a new Base64EncodeUseCase on each call.
 */
package nl.selsaren.optoutadvertising.sdk.webview

import nl.selsaren.optoutadvertising.sdk.usecase.Base64EncodeUseCase

internal object OptOutBridgeWebViewBase64EncodeUseCaseClosure2 : () -> Base64EncodeUseCase {
    override operator fun invoke() = Base64EncodeUseCase()
}
