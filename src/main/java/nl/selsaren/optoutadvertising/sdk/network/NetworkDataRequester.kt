package nl.selsaren.optoutadvertising.sdk.network

import androidx.annotation.WorkerThread

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Permits to perform network requests.
 * Automatically configures the connection and returns a [String] containing the body of the response.
 * If the connection fails to deliver a response body, it will throw an exception.
 */
object NetworkDataRequester {


    /**
     * Using GET method, performs a network request to the url received as parameter
     * @param url URL containing the data for the request
     * @return body of the response as String
     */
    @WorkerThread
    fun requestData(url: URL): String {
        val urlConnection: HttpURLConnection = createBaseConnection(url)
        urlConnection.requestMethod = "GET"
        return readInputStreamFromConnection(urlConnection)
    }

    /**
     * Using POST method, performs a network request to the url received as parameter.
     * [body] will be posted through the connection.
     * @param url URL containing the data for the request
     * @param body data to be posted
     * @return body of the response as String
     */
    @WorkerThread
    fun postData(url: URL, body: String): String {
        val urlConnection: HttpURLConnection = createBaseConnection(url)
        urlConnection.requestMethod = "POST"
        // Must be set before getOutputStream is called, otherwise HttpURLConnection rejects the
        // write with a ProtocolException.
        urlConnection.doOutput = true
        urlConnection.setRequestProperty("Content-type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");

        //POST DATA
        val outputStream: OutputStream = urlConnection.getOutputStream()
        // Closing the stream through use completes the request body before the response is read.
        outputStream.use { os: OutputStream ->
            val input: ByteArray = body.toByteArray(Charsets.UTF_8)
            os.write(input, 0, input.size)
        }

        return readInputStreamFromConnection(urlConnection)
    }

    /**
     * Creates a connection with the default parameters and initial timeouts configured
     */
    private fun createBaseConnection(url: URL): HttpURLConnection {
        val urlConnection = url.openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds: up to 60 s to establish the connection, then up to 30
        // s of waiting on each read.
        urlConnection.readTimeout = 30000
        urlConnection.connectTimeout = 60000
        return urlConnection
    }

    /**
     * Converts url connection response to string
     */
    private fun readInputStreamFromConnection(urlConnection: HttpURLConnection): String {
        val inputStream = try {
            urlConnection.getInputStream()
        } catch (e: IOException) {
            // getInputStream also throws for HTTP error statuses, so the connection is released
            // here before the exception reaches the caller.
            urlConnection.disconnect()
            throw e
        }
        val reader = inputStream.bufferedReader()
        // use closes the reader and the underlying stream even if reading fails; on success the
        // connection is not disconnected.
        return reader.use { it.readText() }
    }
}
