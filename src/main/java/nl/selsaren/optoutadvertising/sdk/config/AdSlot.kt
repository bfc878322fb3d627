package nl.selsaren.optoutadvertising.sdk.config

import nl.selsaren.optoutadvertising.sdk.debugAdSlot
import nl.selsaren.optoutadvertising.sdk.di.ServiceLocator

/**
 * Contains media-related parameters, and can be used to set up and update ads.
 *
 * @property adSlot String representing the ad slot
 * @property customParams map with key/values
 */
sealed interface AdSlot {
    val adSlot: String
    val customParams: Map<String, String>
    val preview: String?

    /**
     * Merges the given parameters into the cached ad slot's parameters and returns the updated ad slot.
     */
    fun updateWithParams(newParams: Map<String, String>): AdSlot

    /**
     * Removes the parameter with the given key from the cached ad slot and returns the updated ad slot.
     */
    fun removeParam(key: String): AdSlot

    /**
     * AdSlot instance for debug purpose
     *
     * @property customParams debug parameters
     */
    data class Debug(
        override val customParams: Map<String, String> = mapOf(),
        override val preview: String? = null
    ) : AdSlot {
        /**
         * Runs on every construction, including copy().
         */
        init {
            ServiceLocator.adsCache.addAdSlot(this)
        }

        override val adSlot: String
            get() = debugAdSlot

        override fun updateWithParams(newParams: Map<String, String>): AdSlot =
            (ServiceLocator.adsCache.getAdSlot(adSlot) as Debug).run {
                // copy() runs the primary constructor, so init also registers the merged copy in
                // the cache.
                copy(customParams = this.customParams + newParams)
            }

        override fun removeParam(key: String): AdSlot =
            (ServiceLocator.adsCache.getAdSlot(adSlot) as Debug).run {
                copy(customParams = this.customParams - key)
            }
    }

    /**
     * Main implementation which ensures the ad slot exists in the cache, and handles any updates if necessary.
     */
    class Default(
        override val adSlot: String,
        override val customParams: Map<String, String> = mapOf(),
        override val preview: String? = null,
    ) : AdSlot {
        private val internalAdSlotDataObject = InternalAdSlotDataObject(adSlot, customParams, preview)
        init {
            // Only the first Default for a slot name seeds the cache; later ones keep the cached
            // preview.
            if (!ServiceLocator.adsCache.adSlotExists(adSlot)) {
                ServiceLocator.adsCache.addAdSlot(internalAdSlotDataObject)
            }

            // Runs even when the slot was already cached, so these params are merged into the
            // cached entry instead of replacing it; on duplicate keys these values win.
            updateWithParams(customParams)
        }

        override fun updateWithParams(newParams: Map<String, String>): AdSlot {
            return internalAdSlotDataObject.updateWithParams(newParams)
        }

        override fun removeParam(key: String): AdSlot {
            return internalAdSlotDataObject.removeParam(key)
        }

        internal data class InternalAdSlotDataObject internal constructor(
            override val adSlot: String,
            override val customParams: Map<String, String> = mapOf(),
            override val preview: String? = null
        ): AdSlot {
            override fun updateWithParams(newParams: Map<String, String>): AdSlot {
                // Throws ClassCastException if an AdSlot of another type is cached under this
                // name.
                @Suppress("UNCHECKED_CAST")
                (ServiceLocator.adsCache.getAdSlot(adSlot) as InternalAdSlotDataObject).run {
                    // Starts from the cached entry, not this instance, so updates from every
                    // object sharing the slot name accumulate.
                    return ServiceLocator.adsCache.addAdSlot(this.copy(customParams = this.customParams + newParams))
                }
            }

            override fun removeParam(key: String): AdSlot {
                @Suppress("UNCHECKED_CAST")
                (ServiceLocator.adsCache.getAdSlot(adSlot) as InternalAdSlotDataObject).run {
                    return ServiceLocator.adsCache.addAdSlot(this.copy(customParams = this.customParams - key))
                }
            }
        }
    }
}
