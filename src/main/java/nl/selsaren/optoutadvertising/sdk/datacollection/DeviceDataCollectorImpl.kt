package nl.selsaren.optoutadvertising.sdk.datacollection

import android.content.Context
import android.os.Build

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import nl.selsaren.optoutadvertising.sdk.R

internal class DeviceDataCollectorImpl(private val context: Context) : DeviceDataCollector {
    override val os = "android"

    override val osVersion: String = Build.VERSION.RELEASE

    override val sdkVersion = "1.6.5"

    override val deviceType = context.resources.getString(R.string.device_type)

    /**
     * The background lookup thread writes this and other threads read it, so volatile makes the
     * new value visible to them.
     */
    @Volatile
    override var advertisingId: String? = null
        private set

    init {
        requestAdvertisingId()
    }

    /**
     * The lookup blocks, so it runs on its own thread. Any failure, including a missing GMS
     * library, leaves advertisingId null.
     */
    private fun requestAdvertisingId() = Thread {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            advertisingId = adInfo.id
        } catch (e: NoClassDefFoundError) {
            // GMS library is absent therefore advertisingId implementation will be omitted
        } catch (e: ClassNotFoundException) {
            // GMS library is absent therefore advertisingId implementation will be omitted
        } catch (e: Exception) {
            // GMS library present but there's some other exceptions here
        }
    }.start()
}
