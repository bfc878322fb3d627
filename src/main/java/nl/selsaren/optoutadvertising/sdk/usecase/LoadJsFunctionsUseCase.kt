/*
 * Downloads a script text on the background executor and posts the result to the callback on the
 * result handler's thread. invoke builds the URL, asks the requester for its data and wraps either
 * the returned text or any exception in a Result.
 */
package nl.selsaren.optoutadvertising.sdk.usecase

import android.net.Uri
import android.os.Handler
import java.net.URL
import java.util.concurrent.Executor
import nl.selsaren.optoutadvertising.sdk.di.ExecutorServiceModule
import nl.selsaren.optoutadvertising.sdk.di.HandlerModule
import nl.selsaren.optoutadvertising.sdk.network.NetworkDataRequester

internal class LoadJsFunctionsUseCase(
  private val appName: String,
  private val networkDataRequester: NetworkDataRequester = NetworkDataRequester,
  private val executor: Executor = ExecutorServiceModule.executor,
  private val resultHandler: Handler = HandlerModule.mainThreadHandler
) {
  internal operator fun invoke(
    callback: (Result<String>) -> Unit
  ) {
    executor.execute {
      try {
        notifyResult(
          result = Result.success(networkDataRequester.requestData(getUrl())),
          callback = callback
        )
      } catch (ex: Exception) {
        notifyResult(
          result = Result.failure(ex),
          callback = callback
        )
      }
    }
  }

  private fun getUrl() =
    (System.getProperty("optoutadvertising.cdn")?.let { Uri.parse(it).buildUpon() } ?: Uri.Builder()
      .scheme("https")
      .authority("cdn.sdkvendor.example"))
      .appendPath("sdk")
      .appendPath("android.js")
      .appendQueryParameter(
        "v",
        System.currentTimeMillis().toString()
      )
      .appendQueryParameter(
        "app",
        appName
      )
      .build().toString().let { URL(it) }

  /**
   * Runs the callback on the handler's thread, not the executor thread.
   */
  private fun notifyResult(result: Result<String>, callback: (Result<String>) -> Unit) {
    resultHandler.post { callback(result) }
  }
}
