package nl.selsaren.optoutadvertising.sdk.data

import android.content.SharedPreferences
import nl.selsaren.optoutadvertising.sdk.model.Rejections

/**
 * Default implementation of RejectionsDao interface
 * Save the data in the sharedPreferences
 */
internal class RejectionsDaoImpl(private val sharedPreferences: SharedPreferences) :
    RejectionsDao {

    /**
     * Built from preferences on every read; only the gambling flag is persisted.
     */
    override var rejections: Rejections
        get() = Rejections(gambling = gambling)
        set(value) {
            gambling = value.gambling
        }


    /**
     * Boolean indicating if gambling ad's should be rejected
     */
    var gambling: Boolean
        get() = sharedPreferences.getBoolean(GAMBLING_SHAREDPREFERENCE_KEY, false)
        set(value) {
            // apply writes to disk in the background, but the getter sees the new value at once.
            sharedPreferences.edit().putBoolean(GAMBLING_SHAREDPREFERENCE_KEY, value).apply()
        }

    companion object {
        private const val GAMBLING_SHAREDPREFERENCE_KEY = "rejectGambling"
    }
}
