/*
 * A WebView that shows one ad at a time. configure fixes the ad slot and the largest size the ad
 * may take. loadAd then fetches ad HTML through LoadAdUseCase, or a bundled asset for debug slots,
 * and keeps the result as a pending FutureAdLoad until the view is viewable. loadHtml sizes the
 * parent view and loads the HTML as base64 data, and the page callbacks from OptOutWebViewClient
 * then set the MRAID state, run injected scripts and scale the page. State shared between the
 * network callback and UI calls is guarded by loadAdLock, and configure must come before loadAd
 * because getAdSlot throws otherwise.
 */
package nl.selsaren.optoutadvertising.sdk.webview

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import nl.selsaren.optoutadvertising.sdk.AdResultHandler
import nl.selsaren.optoutadvertising.sdk.AdView
import nl.selsaren.optoutadvertising.sdk.OptOutAdView
import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.di.ServiceLocator
import nl.selsaren.optoutadvertising.sdk.events.EventLogger
import nl.selsaren.optoutadvertising.sdk.events.EventType
import nl.selsaren.optoutadvertising.sdk.network.NetworkDataRequester
import nl.selsaren.optoutadvertising.sdk.usecase.Base64EncodeUseCase
import nl.selsaren.optoutadvertising.sdk.usecase.LoadAdUseCase
import nl.selsaren.optoutadvertising.sdk.webview.mraid.MraidEvents
import nl.selsaren.optoutadvertising.sdk.webview.mraid.MraidJavaScriptInterface
import nl.selsaren.optoutadvertising.sdk.webview.mraid.MraidState

/**
 * Name under which the MRAID bridge is exposed to page JavaScript; the injected scripts refer to
 * it as mraidoptout, so both must change together.
 */
private const val mraidJavaScriptObjectName = "mraidoptout"

class OptOutBridgeWebView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : WebView(context, attrs), AdView {

  /**
   * Pending ad load, set when ad data arrives and cleared by resetObjectVars or by
   * FutureNetworkAdLoad when it runs, so each fetch is loaded at most once.
   */
  @Volatile
  internal var maybeFutureAdLoad: FutureAdLoad? = null
  /**
   * Guards the pending load, placement size, ad slot, max size and custom params against the
   * network callback and UI calls interleaving.
   */
  private val loadAdLock = Any()
  /**
   * Last value passed to updateViewability; the MRAID interface also reads it through the lambda
   * given to it below.
   */
  private val isViewable = AtomicBoolean(false)

  /**
   * Size and noScaling flag of the fetched ad, read by scalePage after the page finishes.
   */
  @Volatile
  private var maybePlacementAdSize: PlacementAdSize? = null

  @Volatile
  private var isSetup = false

  private val resultHandler =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      Handler.createAsync(webViewLooper)
    else @Suppress("DEPRECATION") Handler()

  /**
   * The text of the gambling.js asset is read when the view is constructed and handed to the use
   * case.
   */
  private val loadAdUseCase: LoadAdUseCase =
    ServiceLocator.getLoadAdUseCase(context, openAssetFile("gambling.js"))

  private val base64EncodeUseCase: Base64EncodeUseCase by lazy { Base64EncodeUseCase() }

  @Volatile
  override var parentAdView: OptOutAdView? = null
  @Volatile
  private var mAdSlot: AdSlot? = null
  @Volatile
  private var maxSize: Size? = null

  private val optOutWebChromeClient: OptOutWebChromeClient by
  lazy { OptOutWebChromeClient(::logError) }
  private val optOutWebViewClient: OptOutWebViewClient by
  lazy {
    OptOutWebViewClient(
      context, ::onPageFinished, ::onContentClicked, ::onPageLoad
    )
  }

  private val networkDataRequester = NetworkDataRequester
  private val eventLogger = EventLogger(networkDataRequester)

  /**
   * The lambda reads isViewable each time it is called, so the bridge always sees the current
   * viewability.
   */
  private val mraidJavascriptInterface =
    MraidJavaScriptInterface(context,
      ServiceLocator.getAdsRepository(context), eventLogger) { isViewable.get() }

  @Volatile
  private var onHeightChangedListener: ((Int) -> Unit)? = null


  /**
   * Filled asynchronously by ServiceLocator; while it is still null, onPageFinished skips the
   * injected functions and scaling and just makes the view visible.
   */
  private var jsFunctions: String? = null

  init {
    ServiceLocator.getJsFunctions(context) { jsFunctions = it }
  }

  /**
   * Called by both configure overloads and by loadAd, so a pending load or size left from an
   * earlier ad cannot fire for a new one.
   */
  private fun resetObjectVars() {
    synchronized(loadAdLock) {
      isViewable.set(false)
      maybePlacementAdSize = null
      maybeFutureAdLoad = null
    }
  }

  /**
   * The max size is the screen size, narrowed to the parent's size when the parent has nonzero
   * width and height; e.g. screen 1080x2340 and parent 1000x500 give 1000x500. Params buffered
   * before configuration are applied to the slot and then dropped.
   */
  override fun configure(adSlot: AdSlot) {
    resetObjectVars()
    synchronized(loadAdLock) {
      mAdSlot = adSlot
      var maxWidth = Resources.getSystem().displayMetrics.widthPixels
      var maxHeight = Resources.getSystem().displayMetrics.heightPixels
      // With no parent both checks are true, but the elvis fallbacks keep the screen size.
      if (parentAdView?.height != 0 && parentAdView?.width != 0) {
        maxWidth = minOf(parentAdView?.width ?: maxWidth, maxWidth)
        maxHeight = minOf(parentAdView?.height ?: maxHeight, maxHeight)
      }
      maxSize = Size(maxWidth, maxHeight)
      adSlot.updateWithParams(customParams)
      customParams.clear()
    }
  }

  /**
   * The caller's size is clamped to the screen; e.g. 2000x300 on a 1080-wide screen becomes
   * 1080x300.
   */
  override fun configure(adSlot: AdSlot, maxSize: Size) {
    resetObjectVars()
    synchronized(loadAdLock) {
      mAdSlot = adSlot
      this.maxSize = Size(
        minOf(maxSize.width, Resources.getSystem().displayMetrics.widthPixels),
        minOf(maxSize.height, Resources.getSystem().displayMetrics.heightPixels)
      )
      adSlot.updateWithParams(customParams)
      customParams.clear()
    }
  }

  /**
   * Looks up the cached slot by the configured slot's adSlot key; throws IllegalStateException
   * when configure has not run or the lookup yields null.
   */
  private fun getAdSlot() =
    mAdSlot?.let { ServiceLocator.adsCache.getAdSlot(it.adSlot) }
      ?: error("Ad slot not set. Did you call ::configure?")

  private fun isDebug() = getAdSlot() is AdSlot.Debug

  private fun isConfigured() = mAdSlot != null

  /**
   * The println already calls getAdSlot, so an unconfigured view fails here. State is reset before
   * setup, and setup runs here only if the view was never attached.
   */
  override fun loadAd(adResultHandler: AdResultHandler?) {
    println("Adslot: ${getAdSlot()} loadAd()")
    resetObjectVars()
    if (!isSetup) setup()
    if (isDebug()) loadLocalAd()
    else loadNetworkAd(adResultHandler)
  }

  /**
   * Params added before configure are kept here; after configure they go straight to the cached
   * slot.
   */
  @Volatile
  private var customParams: MutableMap<String, String> = emptyMap<String, String>().toMutableMap()
  override fun addCustomParam(key: String, value: String) {
    synchronized(loadAdLock) {
      if (!isConfigured()) customParams[key] = value
      else ServiceLocator.adsCache
        .getAdSlot(getAdSlot().adSlot).updateWithParams(
          mapOf(key to value)
        )
    }
  }

  override fun removeCustomParam(key: String) {
    synchronized(loadAdLock) {
      if (!isConfigured()) customParams.remove(key)
      else ServiceLocator.adsCache.getAdSlot(getAdSlot().adSlot).removeParam(key)
    }
  }

  override fun setOnHeightChangedListener(listener: ((newHeight: Int) -> Unit)?) {
    onHeightChangedListener = listener
  }

  /**
   * setup runs on every attach and reapplies the settings, clients and JavaScript interface.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    setup()
  }

  /**
   * Page listeners for ViewableChange are called only when the value changes; isLazyLoadReady then
   * runs any pending load.
   */
  fun updateViewability(isViewable: Boolean, isLazyLoadReady: Boolean) {
    if (this.isViewable.get() != isViewable) {
      this.isViewable.set(isViewable)
      // Each listener string is called as a global function with the new value, e.g. name(true).
      mraidJavascriptInterface.getListenersFor(MraidEvents.ViewableChange).map { listener ->
        runJavaScript(
          "$listener($isViewable)",
          null
        )
      }
    }
    if (isLazyLoadReady)
      synchronized(loadAdLock) {
        maybeFutureAdLoad?.loadAd()
      }
  }

  /**
   * Installs both clients and the MRAID bridge; web contents debugging is switched on only when
   * the app is built debuggable.
   */
  private fun setup() {
    setBackgroundColor(Color.TRANSPARENT)
    settings.run {
      javaScriptEnabled = true
      loadWithOverviewMode = true
      useWideViewPort = true
      builtInZoomControls = false
    }
    webChromeClient = optOutWebChromeClient
    webViewClient = optOutWebViewClient
    setupMraid()
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      WebView.setWebContentsDebuggingEnabled(true)
    isSetup = true
  }

  private fun setupMraid() {
    addJavascriptInterface(mraidJavascriptInterface, mraidJavaScriptObjectName)
  }

  /**
   * On success the ad is stored as a pending load and loaded at once only if the view is already
   * viewable, otherwise updateViewability loads it later; on failure the view is blanked and the
   * parent's layout params are set to 1x1.
   */
  private fun loadNetworkAd(adResultHandler: AdResultHandler?) {
    loadAdUseCase.execute(getAdSlot()) { adResult ->
      adResult.onSuccess { adData ->
        synchronized(loadAdLock) {
          maybeFutureAdLoad = FutureNetworkAdLoad(this, adData)
          maybePlacementAdSize = adData.run {
            PlacementAdSize(
              AdSize(width, height),
              optOutExt.noScaling
            )
          }
        }
        // This path and updateViewability both run the pending load under loadAdLock, and the load
        // nulls itself first, so only one of them loads it.
        if (isViewable.get())
          synchronized(loadAdLock) {
            maybeFutureAdLoad?.loadAd()
          }
        // The handler is told of success whether or not the ad has been shown yet.
        adResultHandler?.onSuccess(adData)
      }.onFailure { e ->
        loadUrl("about:blank")
        parentAdView?.layoutParams?.run { height = 1 }
        parentAdView?.layoutParams?.run { width = 1 }
        visibility = GONE
        adResultHandler?.onFailure(e)
      }
    }
  }

  /**
   * Debug slots use the bundled ad.html at a fixed 300x600.
   */
  private fun loadLocalAd() {
    val localAd = openAssetFile("ad.html")
    loadHtml(localAd, 300, 600, false)
  }

  /**
   * Scaled ads use scale = min(maxHeight/adHeight, maxWidth/adWidth) and set the parent height to
   * scale*adHeight; e.g. max 1080x1920 and ad 300x250 give min(7.68, 3.6) = 3.6, so the height is
   * 900. The view stays GONE until scaling makes it visible. noScale ads take the full max height,
   * and without a max size 1x1 is used.
   */
  internal fun loadHtml(data: String, adWidth: Int, adHeight: Int, noScale: Boolean) {
    val configuredMaxSize = maxSize ?: Size(1, 1)
    if (!noScale) {
      visibility = GONE
      val scale = minOf(
        configuredMaxSize.height / adHeight.toFloat(),
        configuredMaxSize.width / adWidth.toFloat()
      )
      parentAdView?.layoutParams?.run {
        height = (scale * adHeight).toInt()
      }
    } else parentAdView?.layoutParams?.run {
      height = configuredMaxSize.height
    }
    parentAdView?.layoutParams?.width = configuredMaxSize.width
    // The prefix makes window.mraid point at the bridge object before any ad script runs.
    val extrajs = "<script>window.mraid = mraidoptout;</script>"
    loadDataBase64Encoded(extrajs + data)
  }

  /**
   * With the "base64" encoding argument, loadData reads the content as base64, so characters such
   * as # or % in the HTML are not taken as URL syntax.
   */
  private fun loadDataBase64Encoded(data: String) {
    val encodedData = base64EncodeUseCase(data)
    loadData(encodedData, "text/html; charset=utf-8", "base64")
  }

  internal fun onPageLoad() {
    mraidJavascriptInterface.state = MraidState.LOADING
  }

  internal fun onContentClicked(url: String) {
    mraidJavascriptInterface.open(url)
  }

  /**
   * Order: state DEFAULT, margin script, then jsFunctions and, only after them, the scaling
   * scripts; last, the MRAID event wrappers are bound.
   */
  internal fun onPageFinished() {
    mraidJavascriptInterface.state = MraidState.DEFAULT
    removePageMargins()
    jsFunctions?.let { fn ->
      runJavaScript(fn, null)
      scalePage()
    } ?: run { visibility = VISIBLE }
    bindMraidToJavascriptWindow()
  }

  /**
   * Wraps addEventListener so each callback is stored as a global named 'OOSDK_' plus its source
   * with non-word characters removed, cut to 255 characters, and that name is passed to the
   * bridge; e.g. function(v){go(v)} becomes OOSDK_functionvgov. removeEventListener builds the
   * same name, so removal matches registration.
   */
  private fun bindMraidToJavascriptWindow() {
    runJavaScript("mraid = mraidoptout;" +
        "\nmraid.addEventListener = (name, fun) => { " +
        "\nif (typeof fun == 'function') {" +
        "\nlet funName =  'OOSDK_' + fun.toString().replace(/\\W+/g, '');" +
        "\nfunName = funName.substring(0,255);" +
        "\nwindow[funName] = fun.bind(window);" +
        "\nwindow.mraid.addCustomEventListener(name, funName);" +
        "\n }  " +
        "\n };" +
        "\n mraid.removeEventListener = (name, fun) => {" +
        "\n let funName = 'OOSDK_' + fun.toString().replace(/\\W+/g, '');" +
        "\n funName = funName.substring(0,255);" +
        "\n window.mraid.removeCustomEventListener(name, funName);" +
        "\n };" +
        "\n ")
    runJavaScript("window.mraid = mraid;")
  }

  private fun removePageMargins() {
    val js = openAssetFile("margins.js")
    runJavaScript(js, null)
  }

  /**
   * noScaling ads keep their own size and the parent height follows the rendered height; other ads
   * are fitted into maxSize by a page script.
   */
  private fun scalePage() {
    if (maybePlacementAdSize?.noScaling == true) {
      setMetaScale()
      adjustParentHeight()
    } else resizeAdToFit()
  }

  private fun setMetaScale() {
    val js = "setMetaScale()"
    runJavaScript(js)
  }

  /**
   * The script result is parsed as an int and converted to pixels, with 0 if it is not numeric;
   * e.g. "250" at density 3 gives 750. The listener and parent are updated only when this differs
   * from the parent's current height.
   */
  private fun adjustParentHeight() {
    val js = "getRenderedHeight()"
    runJavaScript(js) { fullHeight ->
      val intRenderedHeight = fullHeight.toIntOrNull()?.getPx() ?: 0
      val isSameHeight =
        parentAdView?.layoutParams?.height == intRenderedHeight
      if (!isSameHeight) {
        onHeightChangedListener?.invoke(intRenderedHeight)
        parentAdView?.updateDimensions(newHeight = intRenderedHeight)
      }
    }
  }

  /**
   * Passes the max size and the ad size; if no placement size is set, the ad dimensions appear as
   * null in the script.
   */
  private fun resizeAdToFit() {
    val configuredMaxSize = maxSize ?: Size(1, 1)
    val js =
      "resizeAdToFit(${configuredMaxSize.width}, ${configuredMaxSize.height}, " +
          "${maybePlacementAdSize?.size?.width}, ${maybePlacementAdSize?.size?.height})"
    runJavaScript(js)
    visibility = VISIBLE
    setBackgroundColor(Color.TRANSPARENT)
  }

  private fun runJavaScript(script: String, resultCallback: ValueCallback<String>? = null) =
    evaluateJavascript(script, resultCallback)

  /**
   * Reads a whole asset as text; opening a missing asset throws an IOException.
   */
  private fun openAssetFile(fileName: String) =
    resources.assets.open(fileName).bufferedReader().use { it.readText() }

  // The view itself never scrolls
  override fun overScrollBy(
    deltaX: Int,
    deltaY: Int,
    scrollX: Int,
    scrollY: Int,
    scrollRangeX: Int,
    scrollRangeY: Int,
    maxOverScrollX: Int,
    maxOverScrollY: Int,
    isTouchEvent: Boolean
  ): Boolean {
    return false
  }

  override fun scrollTo(x: Int, y: Int) {}

  override fun computeScroll() {}

  internal fun logError(message: String) {
    eventLogger.logEvent(EventType.ERROR, message)
  }

  /**
   * Converts dp to pixels with the system density, truncating; e.g. 100 at density 2.75 gives 275.
   */
  private fun Int.getPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

  private fun Int.getDp() = (this / Resources.getSystem().displayMetrics.density).toInt()

  /**
   * Goes through the layoutParams setter, so the view requests layout with the new size; any
   * dimension not given keeps its current value.
   */
  private fun View.updateDimensions(
    newWidth: Int = layoutParams.width,
    newHeight: Int = layoutParams.height
  ) {
    layoutParams = layoutParams.apply {
      height = newHeight
      width = newWidth
    }
  }
}
