package nl.selsaren.optoutadvertising.sdk.data

import nl.selsaren.optoutadvertising.sdk.model.Rejections

/**
 * Interface for storing rejections
 */
interface RejectionsDao {
    /**
     * The rejections to save
     */
    var rejections: Rejections
}
