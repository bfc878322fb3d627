/*
 * Holds one shared asynchronous handler that posts work to the main looper.
 */
package nl.selsaren.optoutadvertising.sdk.di

import android.os.Handler
import android.os.Looper

import androidx.core.os.HandlerCompat

internal object HandlerModule {
    val mainThreadHandler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())
}
