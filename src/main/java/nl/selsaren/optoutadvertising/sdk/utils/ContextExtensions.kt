/*
 * Returns the app's label from the package manager, or "unknown" if the lookup throws any
 * exception.
 */
package nl.selsaren.optoutadvertising.sdk.utils

import android.content.Context

val Context.appName: String
    get() = try {
        val packageManager = packageManager
        val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
        packageManager.getApplicationLabel(applicationInfo).toString()
    } catch (e: Exception) {
        "unknown"
    }
