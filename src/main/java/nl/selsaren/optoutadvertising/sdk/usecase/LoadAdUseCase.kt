/*
 * Loads one ad for a slot on the background executor and hands the outcome to the callback on the
 * result handler's thread. execute blocks its worker thread in runBlocking while the repository
 * call runs, reading device, consent and location values at that moment. An ad flagged
 * containsGambling has its markup wrapped before delivery. A success, a null response or a thrown
 * exception each ends in one notifyResult call.
 */
package nl.selsaren.optoutadvertising.sdk.usecase

import android.os.Handler
import java.util.concurrent.Executor
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.consent.ConsentManager
import nl.selsaren.optoutadvertising.sdk.datacollection.DataCollector
import nl.selsaren.optoutadvertising.sdk.di.ExecutorServiceModule
import nl.selsaren.optoutadvertising.sdk.di.HandlerModule
import nl.selsaren.optoutadvertising.sdk.model.DeviceInfo
import nl.selsaren.optoutadvertising.sdk.network.AdResponse
import nl.selsaren.optoutadvertising.sdk.repository.AdsRepository

internal class LoadAdUseCase(
  private val dataCollector: DataCollector,
  private val consentManager: ConsentManager,
  private val adsRepository: AdsRepository,
  private val gamblingScript: String,
  private val executor: Executor = ExecutorServiceModule.executor,
  private val resultHandler: Handler = HandlerModule.mainThreadHandler
) {
  internal fun execute(
    adSlot: AdSlot,
    callback: (Result<AdResponse>) -> Unit
  ) {
    executor.execute {
      try {
        // runBlocking holds the executor thread until the launched child finishes, and rethrows a
        // child failure so the catch below turns it into a failure result.
        runBlocking {
          launch {
            // Location is sent only when consent allows it, otherwise null; the scope passed last
            // is this launch's coroutine. A null response becomes a failure naming the slot.
            adsRepository.getAd(
              adSlot = adSlot,
              deviceInfo = getDeviceInfo(),
              isGdprRequired = consentManager.isGdprRequired,
              tcfString = consentManager.tcfString,
              location = dataCollector.location.takeIf { consentManager.isLocationAllowed },
              this
            )?.also { adResponse ->
              if (adResponse.containsGambling) {
                // For example, markup "<p>x</p>" becomes the GamblingChoiceWrapper div around
                // "<p>x</p>", followed by a script tag holding gamblingScript; other response
                // fields are kept by copy.
                notifyResult(
                  Result.success(
                    value = adResponse.copy(
                      ad =
                      (
                        "<div id=\"GamblingChoiceWrapper\">" +
                          adResponse.ad +
                          "</div><script>" +
                          gamblingScript +
                          "</script>"
                      )
                    )
                  ),
                  callback
                )
              } else {
                notifyResult(Result.success(adResponse), callback)
              }
            }
              ?: notifyResult(
                Result.failure(Exception("No response for adslot: ${adSlot.adSlot}")),
                callback
              )
          }
        }
      } catch (ex: Exception) {
        notifyResult(Result.failure(ex), callback)
      }
    }
  }

  /**
   * Built fresh on each request; the advertising id is included only with basic consent, the other
   * fields always.
   */
  private fun getDeviceInfo() = DeviceInfo(
    os = dataCollector.os,
    osVersion = dataCollector.osVersion,
    sdkVersion = dataCollector.sdkVersion,
    deviceType = dataCollector.deviceType,
    advertisingId = if (consentManager.hasBasicConsent) {
      dataCollector.advertisingId
    } else {
      null
    }
  )

  private fun notifyResult(
    result: Result<AdResponse>,
    callback: (Result<AdResponse>) -> Unit
  ) {
    // Posting moves the callback off the executor thread onto the handler's thread, by default the
    // main thread.
    resultHandler.post { callback(result) }
  }
}
