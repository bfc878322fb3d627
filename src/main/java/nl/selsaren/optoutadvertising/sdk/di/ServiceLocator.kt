/*
 * Builds and caches the shared dependencies, creating each on first request and reusing it
 * afterwards. Building the repository builds the rejections store, which opens shared preferences
 * from the application context. Load-ad use cases are made fresh for each call from the cached
 * collector, consent manager and repository. Fetched JavaScript functions are cached after the
 * first successful load.
 */
package nl.selsaren.optoutadvertising.sdk.di

import android.content.Context
import android.content.SharedPreferences

import nl.selsaren.optoutadvertising.sdk.consent.ConsentManager
import nl.selsaren.optoutadvertising.sdk.data.AdsCache
import nl.selsaren.optoutadvertising.sdk.data.RejectionsDao
import nl.selsaren.optoutadvertising.sdk.data.RejectionsDaoImpl
import nl.selsaren.optoutadvertising.sdk.datacollection.DataCollector
import nl.selsaren.optoutadvertising.sdk.network.AdsApi
import nl.selsaren.optoutadvertising.sdk.network.AdsApiImpl
import nl.selsaren.optoutadvertising.sdk.repository.AdsRepository
import nl.selsaren.optoutadvertising.sdk.repository.AdsRepositoryImpl
import nl.selsaren.optoutadvertising.sdk.usecase.LoadAdUseCase
import nl.selsaren.optoutadvertising.sdk.usecase.LoadJsFunctionsUseCase
import nl.selsaren.optoutadvertising.sdk.utils.appName

internal object ServiceLocator {
    /**
     * Opened once from the application context and reused by the rejections store.
     */
    private var sharedPreferences: SharedPreferences? = null
    private var rejectionsDao: RejectionsDao? = null
    private var adsRepository: AdsRepository? = null
    /**
     * Holds a collector built from the application context rather than the caller's context, so
     * caching it does not keep an activity alive.
     */
    private var dataCollector: DataCollector? = null

    /**
     * Null until a load succeeds; a failed load leaves it null, so the next request tries again.
     */
    internal var jsFunctions: String? = null

    /**
     * Created only when the repository is first built.
     */
    private val adsApi: AdsApi by lazy {
        AdsApiImpl()
    }

    val consentManager by lazy { ConsentManager() }

    val adsCache by lazy { AdsCache() }

    /**
     * After the first call, the context is ignored and the cached repository is returned.
     */
    fun getAdsRepository(context: Context): AdsRepository {
        if (adsRepository == null) {
            adsRepository = AdsRepositoryImpl(adsCache = adsCache, adsApi = adsApi, rejectionsDao = getRejectionDao(context))
        }
        return adsRepository!!
    }

    /**
     * Returns a new use case on each call, but its collaborators are the cached instances, so
     * every use case shares one collector and one repository.
     */
    fun getLoadAdUseCase(context: Context, gamblingScript: String): LoadAdUseCase = LoadAdUseCase(getDataCollector(context), consentManager, getAdsRepository(context), gamblingScript)

    /**
     * Calls back at once when a value is cached; otherwise it calls back from the use case's
     * callback, with null on failure.
     */
    fun getJsFunctions(context: Context, callback: (String?) -> Unit) {
        if (jsFunctions == null) {
            // Callers that arrive before the first result each start their own load.
            LoadJsFunctionsUseCase(context.appName).invoke { result ->
                jsFunctions = result.getOrNull()
                callback(jsFunctions)
            }
        } else {
            callback(jsFunctions)
        }
    }

    private fun getDataCollector(context: Context): DataCollector {
        if (dataCollector == null) {
            // The application context is used so the collector and its lifecycle registration are
            // tied to the app rather than to an activity.
            dataCollector = DataCollector(context.applicationContext)
        }
        return dataCollector!!
    }

    private fun getRejectionDao(context: Context): RejectionsDao {
        if (rejectionsDao == null) {
            rejectionsDao = RejectionsDaoImpl(getSharedPreferences(context))
        }
        return rejectionsDao!!
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private fun getSharedPreferences(context: Context): SharedPreferences {
        if (sharedPreferences == null) {
            sharedPreferences = context.applicationContext.getSharedPreferences(
                SHARED_PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE
            )
        }
        return sharedPreferences!!
    }

    private const val SHARED_PREFERENCE_FILE_KEY = "nl.selsaren.optoutadvertising.sdk"
}
