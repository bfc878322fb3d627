/*
 * Serves ad, consent and page-script requests for the tests from a JDK HttpServer bound to a free
 * loopback port, building each answer from the request itself. One handler takes every path: it
 * parses the query, reads the body, picks an answer by path, records the request, then replies.
 * Reading url publishes the server's address as both the server and CDN properties, so it must be
 * touched before the SDK is initialized.
 */
package nl.selsaren.optoutadvertising.sdk

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ad server and the SDK's CDN for the tests, inside the test JVM: each answer is made from the request.
 * A slot's custom params "tags" and "noScaling" go into its ad; "answer" is sent back as the whole answer.
 */
object TestAdServer {
  class Request(val path: String, val query: Map<String, String>, val body: String)

  const val ANDROID_JS = "function setMetaScale() {} function getRenderedHeight() {} function resizeAdToFit() {}"
  /**
   * Written on the server's handler thread and read from test threads, hence a copy-on-write list.
   */
  val requests = CopyOnWriteArrayList<Request>()

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
      val request = Request(exchange.requestURI.path, query, exchange.requestBody.readBytes().decodeToString())
      val answer = when (request.path) {
        "/prebid/display" -> ads(JSONObject(request.body))
        "/optoutconsent" -> (query["gdpr"] == "0" || query["gdpr_consent"].orEmpty().isNotEmpty()).let {
          JSONObject().put("idReadAllowed", it).put("basicConsent", it).put("gpsAllowed", it).toString()
        }
        "/sdk/android.js" -> ANDROID_JS
        else -> ""
      }.toByteArray()
      requests += request
      exchange.sendResponseHeaders(200, if (answer.isEmpty()) -1 else answer.size.toLong())
      exchange.responseBody.use { it.write(answer) }
    }
    start()
  }

  val url = "http://127.0.0.1:${server.address.port}".also {
    System.setProperty("optoutadvertising.server", it)
    System.setProperty("optoutadvertising.cdn", it)
  }

  private fun ads(request: JSONObject): String {
    val rejectGambling = request.getJSONObject("rejections").getBoolean("gambling")
    val slots = request.getJSONArray("slots").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    // The first slot carrying an answer param decides the whole reply, so one shared param fails
    // every slot in the request.
    slots.firstNotNullOfOrNull { it.optJSONObject("customs")?.optString("answer", null) }?.let { return it }
    val ads = slots.mapNotNull { slot ->
      val customs = slot.optJSONObject("customs") ?: JSONObject()
      val tags = customs.optString("tags").split(",").filter { it.isNotEmpty() }
      if (rejectGambling && "GAMBLING" in tags) return@mapNotNull null
      val meta = listOf("networkId", "networkName", "agencyId", "agencyName", "advertiserId", "advertiserName")
        .fold(JSONObject()) { json, key -> json.put(key, key) }.put("advertiserDomains", JSONArray())
      JSONObject().put("id", slot.getString("id")).put("adSlot", slot.getString("adSlot"))
        .put("width", 300).put("height", 250).put("creativeId", "creative")
        .put("ad", "<div>ad for ${slot.getString("adSlot")} $customs</div>").put("meta", meta)
        .put("optOutExt", JSONObject().put("noSafeFrame", false).put("tags", JSONArray(tags))
          .put("noScaling", customs.optString("noScaling") == "true"))
    }
    return if (ads.isEmpty()) "" else JSONArray(ads).toString()
  }
}
