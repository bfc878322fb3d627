/*
 * Drives the SDK end to end under Robolectric against TestAdServer, which runs in the same JVM and
 * records every request, so tests can assert on the JSON bodies and query maps the SDK sent. Most
 * tests build a laid-out OptOutAdView with adView, start a load with load, then read back the
 * request with adRequest and the rendered page with html or scripts. Work posted to the main
 * looper runs only when idle or await drains it. Each test uses its own slot names, so lookups by
 * slot find only that test's requests.
 */
package nl.selsaren.optoutadvertising.sdk

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.widget.LinearLayout
import android.widget.ScrollView
import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.datacollection.DataCollector
import nl.selsaren.optoutadvertising.sdk.datacollection.LocationDataCollector
import nl.selsaren.optoutadvertising.sdk.datacollection.LocationDataCollectorImpl
import nl.selsaren.optoutadvertising.sdk.di.ServiceLocator
import nl.selsaren.optoutadvertising.sdk.network.AdResponse
import nl.selsaren.optoutadvertising.sdk.usecase.LoadAdUseCase
import nl.selsaren.optoutadvertising.sdk.utils.appName
import nl.selsaren.optoutadvertising.sdk.webview.OptOutBridgeWebView
import nl.selsaren.optoutadvertising.sdk.webview.OptOutWebViewClient
import nl.selsaren.optoutadvertising.sdk.webview.mraid.MraidEvents
import nl.selsaren.optoutadvertising.sdk.webview.mraid.MraidJavaScriptInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class OptOutAdvertisingTest {
  /**
   * Its request list grows across all tests and is never cleared here, so lookups filter by path
   * and slot and take the last match.
   */
  private val server = TestAdServer
  private lateinit var activity: Activity

  /**
   * Stores whichever outcome arrives for load and the multi-slot test to poll; only onSuccess
   * records whether it ran on the main looper.
   */
  private class Result : AdResultHandler {
    var ad: AdResponse? = null
    var error: Throwable? = null
    var onMainThread = false

    override fun onSuccess(adResponse: AdResponse) {
      ad = adResponse
      onMainThread = Looper.myLooper() == Looper.getMainLooper()
    }

    override fun onFailure(exception: Throwable) {
      error = exception
    }
  }

  @Before
  fun setUp() {
    // Read only for its side effect: the first access initializes TestAdServer, which starts the
    // server and sets the server and CDN properties before the SDK is initialized.
    server.url
    // Repeated before each test because some tests call initialize again with another publisher
    // id, lazyloadOffset or gpsEnabled.
    OptOutAdvertising.initialize("publisher-1")
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
    idle()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Polls up to 1000 times with a 10 ms sleep, about ten seconds plus idle time, idling the main
   * looper before each check so posted callbacks can set the value; otherwise the test fails.
   */
  private fun <T : Any> await(value: () -> T?): T {
    repeat(1000) {
      idle()
      value()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  /**
   * Without a parent the view replaces the activity's content; either way it is 250 px tall and as
   * wide as its parent, and its params are added before configure.
   */
  private fun adView(slot: AdSlot, vararg params: Pair<String, String>, parent: ViewGroup? = null) =
    OptOutAdView(activity).apply {
      if (parent == null) activity.setContentView(this, ViewGroup.LayoutParams(MATCH_PARENT, 250))
      else parent.addView(this, MATCH_PARENT, 250)
      params.forEach { addCustomParam(it.first, it.second) }
      configure(slot)
      idle()
    }

  /**
   * Returns once either field is set; the type argument is Any because ad and error share no
   * closer type.
   */
  private fun load(view: OptOutAdView) = Result().also { result ->
    view.loadAd(result)
    await<Any> { result.ad ?: result.error }
  }

  /**
   * The quotes in the pattern make the slot name match exactly, so multi-a does not match a body
   * naming only multi-ab.
   */
  private fun adRequest(slot: String) = await {
    server.requests.lastOrNull { it.path == "/prebid/display" && "\"adSlot\":\"$slot\"" in it.body }
  }.let { JSONObject(it.body) }

  /**
   * Matches only error events whose query is exactly these two pairs; callers wait for a single
   * match.
   */
  private fun events(message: String) =
    server.requests.filter { it.path == "/event/mraid" && it.query == mapOf("type" to "error", "error" to message) }

  /**
   * Joins, up to 5 s each, every thread that appeared during the call, so background consent work
   * has finished before the caller checks its result.
   */
  private fun consent(isGdprRequired: Boolean, tcfString: String) {
    val before = Thread.getAllStackTraces().keys
    OptOutAdvertising.updateTransparencyAndConsent(isGdprRequired, tcfString)
    (Thread.getAllStackTraces().keys - before).forEach { it.join(5000) }
  }

  private fun OptOutAdView.web() = findViewById<OptOutBridgeWebView>(R.id.opt_out_bridge_web_view)

  /**
   * The recorded page data is Base64, so it is decoded here; null means no markup has been loaded
   * yet, which the lazy-load test relies on.
   */
  private fun OptOutAdView.html() = shadowOf(web()).lastLoadData?.let { String(Base64.decode(it.data, 0)) }

  private fun OptOutAdView.scripts() = Shadow.extract<RecordingWebViewShadow>(web()).scripts

  private fun OptOutAdView.mraid() = shadowOf(web()).getJavascriptInterface("mraidoptout") as MraidJavaScriptInterface

  private fun asset(name: String) = activity.assets.open(name).bufferedReader().readText()

  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun initializeRefusesNegativeOffsetAndSendsThePublisherId() {
    assertThrows(UnsupportedOperationException::class.java) { OptOutAdvertising.initialize("other", -1) }
    OptOutAdvertising.initialize("publisher-7")
    load(adView(AdSlot.Default("init")))
    assertEquals("publisher-7", adRequest("init").getString("publisher"))
  }

  @Test
  fun consentIsAskedAndGoesIntoAdRequests() {
    // TestAdServer answers every consent flag true when gdpr_consent is non-empty, so all three
    // must be set afterwards.
    consent(true, "TCF-given")
    assertTrue(server.requests.any { it.path == "/optoutconsent" && it.query == mapOf("gdpr" to "1", "gdpr_consent" to "TCF-given") })
    with(ServiceLocator.consentManager) { assertTrue(idReadAllowed && hasBasicConsent && isLocationAllowed) }
    load(adView(AdSlot.Default("consent")))
    val request = adRequest("consent")
    assertEquals(1, request.getInt("gdpr"))
    assertEquals("TCF-given", request.getString("gdpr_consent"))
  }

  @Test
  fun loadedAdIsShownInTheWebViewSizedToFit() {
    val view = adView(AdSlot.Default("show"))
    val result = load(view)
    assertTrue(result.onMainThread)
    assertEquals("show", result.ad!!.adSlot)
    val html = view.html()!!
    assertTrue(html.startsWith("<script>window.mraid = mraidoptout;</script><div>ad for show"))
    assertFalse(html.contains("GamblingChoiceWrapper"))
    val screen = Resources.getSystem().displayMetrics
    // With a 1080x1920 screen, scale = min(1920 / 250, 1080 / 300) = min(7.68, 3.6) = 3.6, so the
    // view becomes 1080 wide and 900 tall.
    val scale = minOf(screen.heightPixels / 250f, screen.widthPixels / 300f)
    assertEquals(screen.widthPixels, view.layoutParams.width)
    assertEquals((scale * 250).toInt(), view.layoutParams.height)
  }

  @Test
  fun emptyOrInvalidAnswerCollapsesTheView() {
    // The server sends the answer param back as the whole body, so both an empty body and broken
    // JSON must fail the load; the slot names fail-0 and fail-9 keep the two requests apart.
    for (answer in listOf("", "{not json")) {
      val view = adView(AdSlot.Default("fail-${answer.length}"), "answer" to answer)
      val result = load(view)
      assertNull(result.ad)
      assertNotNull(result.error)
      assertEquals(View.GONE, view.web().visibility)
      assertEquals(1, view.layoutParams.width)
      assertEquals(1, view.layoutParams.height)
    }
  }

  @Test
  fun registeredSlotsGoOutInOneRequest() {
    OptOutAdvertising.registerMultipleAdSlots(
      setOf(AdSlot.Default("multi-a"), AdSlot.Default("multi-b")), mapOf("page" to "home")
    )
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    activity.setContentView(column)
    val first = adView(AdSlot.Default("multi-a"), parent = column)
    val second = adView(AdSlot.Default("multi-b"), parent = column)
    // Added after configure, yet it must still reach multi-b's customs next to the shared page
    // param.
    second.addCustomParam("position", "2")
    val results = listOf(first, second).map { view -> Result().also { view.loadAd(it) } }
    // await needs a non-null value, so the condition becomes true or null.
    await { results.all { it.ad != null }.takeIf { it } }
    assertEquals(listOf("multi-a", "multi-b"), results.map { it.ad!!.adSlot })
    assertTrue(first.html()!!.contains("ad for multi-a"))
    val posts = server.requests.filter { it.path == "/prebid/display" && "multi-" in it.body }
    assertEquals(1, posts.size)
    val slots = JSONObject(posts[0].body).getJSONArray("slots")
    val customs = (0 until slots.length()).associate { slots.getJSONObject(it).run { getString("adSlot") to getJSONObject("customs").toString() } }
    assertEquals(mapOf("multi-a" to "{\"page\":\"home\"}", "multi-b" to "{\"page\":\"home\",\"position\":\"2\"}"), customs)

    // slots registered while another slot's cached ad is taken stay registered
    OptOutAdvertising.registerMultipleAdSlots(setOf(AdSlot.Default("multi-c"), AdSlot.Default("multi-d")))
    // Loading multi-c fetches c and d together; e and f are registered while d's ad is still
    // cached, and d must still get it.
    load(adView(AdSlot.Default("multi-c"), parent = column))
    OptOutAdvertising.registerMultipleAdSlots(setOf(AdSlot.Default("multi-e"), AdSlot.Default("multi-f")))
    assertNotNull(load(adView(AdSlot.Default("multi-d"), parent = column)).ad)
    load(adView(AdSlot.Default("multi-e"), parent = column))
    // multi-e's request holds exactly e and f.
    assertEquals(2, adRequest("multi-e").getJSONArray("slots").length())

    // a failed request fails every slot in it
    OptOutAdvertising.registerMultipleAdSlots(setOf(AdSlot.Default("multi-g"), AdSlot.Default("multi-h")), mapOf("answer" to ""))
    // The shared empty answer param makes the server reply with an empty body for the whole
    // request, so g and h both fail.
    assertNotNull(load(adView(AdSlot.Default("multi-g"), parent = column)).error)
    assertNotNull(load(adView(AdSlot.Default("multi-h"), parent = column)).error)
  }

  @Test
  fun customParamsBeforeAndAfterConfigureGoIntoTheSlot() {
    // Params are added and removed on both sides of configure, and the slot object is changed
    // afterwards too; the request must carry exactly before, after and slot.
    val view = OptOutAdView(activity)
    activity.setContentView(view)
    view.addCustomParam("before", "1")
    view.addCustomParam("dropped", "x")
    view.removeCustomParam("dropped")
    val slot = AdSlot.Default("params", mapOf("initial" to "0"))
    view.configure(slot)
    view.addCustomParam("after", "2")
    view.addCustomParam("gone", "y")
    view.removeCustomParam("gone")
    slot.updateWithParams(mapOf("slot" to "3"))
    slot.removeParam("initial")
    load(view)
    val customs = adRequest("params").getJSONArray("slots").getJSONObject(0).getJSONObject("customs")
    assertEquals(mapOf("before" to "1", "after" to "2", "slot" to "3"), customs.keys().asSequence().associateWith { customs.getString(it) })
  }

  @Test
  fun debugSlotShowsTheBundledAd() {
    // Clearing the page script lets the test finish the page before the script has arrived, then
    // wait for it to be fetched again.
    ServiceLocator.jsFunctions = null
    val view = OptOutAdView(activity).apply { activity.setContentView(this); configure(AdSlot.Debug()) }
    view.loadAd()
    assertEquals("<script>window.mraid = mraidoptout;</script>" + asset("ad.html"), view.html())
    // the page may finish before the page script has arrived
    shadowOf(view.web()).webViewClient.onPageFinished(view.web(), "about:blank")
    assertEquals(View.VISIBLE, view.web().visibility)
    await { ServiceLocator.jsFunctions }
  }

  @Test
  fun markupIsLoadedWithinTheLazyloadOffsetAndViewabilityIsTold() {
    // The column holds a 1000 px spacer, withOffset at 1000 to 1250, onScreenOnly at 1250 to 1500,
    // then another 1000 px spacer.
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val scroll = ScrollView(activity).apply { addView(column) }
    activity.setContentView(scroll)
    column.addView(View(activity), MATCH_PARENT, 1000)
    val withOffset = adView(AdSlot.Default("lazy-200"), parent = column)
    // withOffset was created under the earlier setting; the test expects each view to keep the
    // offset in effect when it was made.
    OptOutAdvertising.initialize("publisher-1", lazyloadOffset = 0)
    val onScreenOnly = adView(AdSlot.Default("lazy-0"), parent = column)
    column.addView(View(activity), MATCH_PARENT, 1000)
    load(withOffset)
    load(onScreenOnly)
    onScreenOnly.mraid().addCustomEventListener("viewableChange", "OOSDK_listener")
    val screenHeight = activity.resources.displayMetrics.heightPixels
    assertNull(withOffset.html())

    // This puts the viewport's bottom edge at 900, 100 px above withOffset, which must now render,
    // while onScreenOnly, 350 px below the edge, must not.
    scroll.scrollTo(0, 1000 - screenHeight - 100)
    idle()
    assertNotNull(withOffset.html())
    assertNull(onScreenOnly.html())
    assertFalse(onScreenOnly.mraid().isViewable())

    // From 900 down, onScreenOnly's top at 1250 is on screen for any screen taller than 350 px, so
    // it renders and turns viewable; scrolling back to 0 hides it again.
    scroll.scrollTo(0, 900)
    idle()
    assertNotNull(onScreenOnly.html())
    assertTrue(onScreenOnly.mraid().isViewable())
    scroll.scrollTo(0, 0)
    idle()
    assertFalse(onScreenOnly.mraid().isViewable())
    // The listener is called once per change, in order, with the new value.
    assertEquals(listOf("OOSDK_listener(true)", "OOSDK_listener(false)"), onScreenOnly.scripts().map { it.first }.filter { "OOSDK" in it })
  }

  @Test
  fun mraidBridgeAnswersOpensLinksAndReportsErrors() {
    val view = adView(AdSlot.Debug())
    val mraid = view.mraid()
    assertEquals("2.0", mraid.getVersion())
    assertEquals("inline", mraid.getPlacementType())
    assertFalse(mraid.supports("sms"))
    mraid.addCustomEventListener("viewableChange", "OOSDK_a")
    mraid.addCustomEventListener("viewableChange", "OOSDK_b")
    mraid.removeCustomEventListener("viewableChange", "OOSDK_a")
    assertEquals(listOf("OOSDK_b"), mraid.getListenersFor(MraidEvents.ViewableChange))

    mraid.open("https://advertiser.example/offer")
    // Intent has no value equality, so both intents are compared as URI strings.
    assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://advertiser.example/offer")).addCategory(Intent.CATEGORY_BROWSABLE).toUri(0), shadowOf(activity).nextStartedActivity.toUri(0))
    // A link the page follows is also started as an activity with that URL.
    shadowOf(view.web()).webViewClient.shouldOverrideUrlLoading(view.web(), request("https://advertiser.example/link"))
    assertEquals("https://advertiser.example/link", shadowOf(activity).nextStartedActivity.dataString)

    mraid.error("mraid failure")
    await { events("mraid failure").singleOrNull() }
  }

  @Test
  fun consoleErrorsOfAnAdAreSentAsEvents() {
    val client = shadowOf(adView(AdSlot.Debug()).web()).webChromeClient
    // Only the ERROR-level message becomes an event; the log message is checked after the error
    // event has arrived.
    client.onConsoleMessage(ConsoleMessage("just a log", "ad.html", 1, ConsoleMessage.MessageLevel.LOG))
    client.onConsoleMessage(ConsoleMessage("ad broke", "ad.html", 2, ConsoleMessage.MessageLevel.ERROR))
    await { events("ad broke").singleOrNull() }
    assertTrue(events("just a log").isEmpty())
  }

  @Test
  fun gamblingAdIsWrappedAndCanBeRefused() {
    val view = adView(AdSlot.Default("gambling"), "tags" to "GAMBLING")
    assertTrue(load(view).ad!!.containsGambling)
    // Such an ad is wrapped in the GamblingChoiceWrapper div and followed by the bundled
    // gambling.js.
    assertTrue(view.html()!!.contains("<div id=\"GamblingChoiceWrapper\"><div>ad for gambling"))
    assertTrue(view.html()!!.endsWith("</div><script>" + asset("gambling.js") + "</script>"))
    assertFalse(adRequest("gambling").getJSONObject("rejections").getBoolean("gambling"))
    try {
      // Once gambling is refused, the next request says so and the server drops the ad, so the
      // answer is empty and the load fails.
      view.mraid().setGamblingPreference(true)
      assertNotNull(load(view).error)
      assertTrue(adRequest("gambling").getJSONObject("rejections").getBoolean("gambling"))
    } finally {
      // Reset in finally so later tests start with gambling allowed even when an assertion here
      // fails.
      view.mraid().setGamblingPreference(false)
    }
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun pageScriptIsFetchedOnceAndRunWhenThePageHasFinished() {
    val scaled = adView(AdSlot.Default("script-scaled"))
    await { ServiceLocator.jsFunctions }
    val fetches = server.requests.filter { it.path == "/sdk/android.js" }
    assertEquals(activity.appName, fetches.last().query["app"])
    load(scaled)
    val client = shadowOf(scaled.web()).webViewClient
    client.onPageStarted(scaled.web(), "about:blank", null)
    // The MRAID state is loading once the page starts and default once it finishes.
    assertEquals("loading", scaled.mraid().getState_2())
    client.onPageFinished(scaled.web(), "about:blank")
    assertEquals("default", scaled.mraid().getState_2())
    val screen = Resources.getSystem().displayMetrics
    val scripts = scaled.scripts().map { it.first }
    // After the page finishes, the margins asset and the fetched script are injected, then the
    // 300x250 creative is scaled to the screen.
    assertEquals(listOf(asset("margins.js"), TestAdServer.ANDROID_JS, "resizeAdToFit(${screen.widthPixels}, ${screen.heightPixels}, 300, 250)"), scripts.take(3))
    assertEquals(View.VISIBLE, scaled.web().visibility)

    val unscaled = adView(AdSlot.Default("script-unscaled"), "noScaling" to "true")
    var reported: Int? = null
    unscaled.setOnHeightChangedListener { reported = it }
    load(unscaled)
    shadowOf(unscaled.web()).webViewClient.onPageFinished(unscaled.web(), "about:blank")
    // With noScaling the first two injections are the same and are skipped; the ad keeps its meta
    // scale and is asked for its rendered height.
    val calls = unscaled.scripts().drop(2).take(2)
    assertEquals(listOf("setMetaScale()", "getRenderedHeight()"), calls.map { it.first })
    calls[1].second!!.onReceiveValue("120")
    // 120 CSS px at density 2 gives 240 px, which the listener receives and the layout height
    // takes.
    val height = (120 * Resources.getSystem().displayMetrics.density).toInt()
    assertEquals(height, reported)
    assertEquals(height, unscaled.layoutParams.height)
    // The second view caused no further fetch of the page script.
    assertEquals(fetches.size, server.requests.count { it.path == "/sdk/android.js" })
  }

  @Test
  fun deviceDataGoesIntoAdRequests() {
    load(adView(AdSlot.Default("device")))
    val request = adRequest("device")
    assertEquals(
      listOf("android", Build.VERSION.RELEASE, "1.6.5", "phone"),
      listOf("os", "osVersion", "sdk_version", "device").map { request.getString(it) }
    )
    assertFalse(request.has("deviceId"))
  }

  @Test
  fun locationGoesIntoAdRequestsOnlyWithConsent() {
    val location = Location("test").apply { latitude = 52.5; longitude = 4.25 }
    // This collector always returns the same location, so only consent decides whether gps is
    // sent.
    val locationCollector = object : LocationDataCollector { override val location = location }
    val useCase = LoadAdUseCase(DataCollector(activity, locationCollector), ServiceLocator.consentManager, ServiceLocator.getAdsRepository(activity), "")
    consent(true, "TCF-location")
    useCase.execute(AdSlot.Default("gps-given")) {}
    assertEquals("52.5,4.25", adRequest("gps-given").getString("gps"))
    // An empty consent string with GDPR required makes the server answer every flag false, so gps
    // must be left out.
    consent(true, "")
    useCase.execute(AdSlot.Default("gps-refused")) {}
    assertFalse(adRequest("gps-refused").has("gps"))
  }

  @Test
  fun locationCollectorWithoutPlayServicesSurvivesAnActivityResume() {
    // ad views share one collector, registered with the application once
    adView(AdSlot.Debug())
    adView(AdSlot.Debug())
    val callbacks = ReflectionHelpers.getField<List<Any>>(activity.application, "mActivityLifecycleCallbacks")
    // Reads the registered lifecycle callbacks by reflection: two ad views must not register more
    // than one collector.
    assertTrue(callbacks.count { it is LocationDataCollectorImpl } <= 1)
    shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
    // With the permission granted and gps enabled, another activity is started and resumed; the
    // collector must still report no location, and the resume must not throw.
    OptOutAdvertising.initialize("publisher-1", gpsEnabled = true)
    val collector = LocationDataCollectorImpl(activity)
    Robolectric.buildActivity(Activity::class.java).setup()
    idle()
    assertNull(collector.location)
  }

  @Test
  fun appAssetsAreServedWithJavascriptType() {
    // margins.js on the appassets host is served as text/javascript with the asset's content and
    // ad.html as text/html, while the same file on another host is not intercepted.
    val client = OptOutWebViewClient(activity, {}, {}, {})
    val script = client.shouldInterceptRequest(null, request("https://appassets.androidplatform.net/assets/margins.js"))!!
    assertEquals("text/javascript", script.mimeType)
    assertEquals(asset("margins.js"), script.data.bufferedReader().readText())
    assertEquals("text/html", client.shouldInterceptRequest(null, request("https://appassets.androidplatform.net/assets/ad.html"))!!.mimeType)
    assertNull(client.shouldInterceptRequest(null, request("https://advertiser.example/margins.js")))
  }
}
