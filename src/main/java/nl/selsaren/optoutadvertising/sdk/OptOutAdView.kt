/*
 * Wraps a bridge web view in a frame layout and keeps telling it whether the ad is on screen and
 * whether it is within a lazy-load margin. Scroll and layout listeners, active only while the view
 * is attached to a window, call checkVisibility. That method recomputes an immutable
 * VisibilityStatus under a lock and passes the two derived flags to the web view. The visibility
 * callbacks update only the window-active flag. Configuring or loading resets all flags to false,
 * and a successful load triggers a fresh check.
 */
package nl.selsaren.optoutadvertising.sdk

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import kotlin.jvm.JvmOverloads
import nl.selsaren.optoutadvertising.sdk.config.AdSlot
import nl.selsaren.optoutadvertising.sdk.network.AdResponse
import nl.selsaren.optoutadvertising.sdk.webview.OptOutBridgeWebView

class OptOutAdView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AdView {

  /**
   * Lazy because property initializers run before the init block, so a direct findViewById here
   * would run before the layout is inflated and find nothing.
   */
  private val wrappedAdView: OptOutBridgeWebView by lazy {
    findViewById(R.id.opt_out_bridge_web_view)
  }

  /**
   * Read once at construction, so OptOutAdvertising.initialize must have run first or the lateinit
   * property throws.
   */
  private val lazyloadOffset = OptOutAdvertising.lazyloadOffset
  /**
   * Guards every read and write of visibilityStatus.
   */
  private val adViewLock = Any()

  private var visibilityStatus: VisibilityStatus =
    VisibilityStatus(
      isOnScreen = false,
      isWindowActive = false,
      isWithinLazyloadBounds = false
    )

  /**
   * Clears all flags so that a newly configured or loading ad is treated as hidden until the next
   * visibility check.
   */
  private fun resetObjectVars() {
    synchronized(adViewLock) {
      visibilityStatus =
        VisibilityStatus(
          isOnScreen = false,
          isWindowActive = false,
          isWithinLazyloadBounds = false
        )
    }
  }

  override var parentAdView: OptOutAdView? = null

  init {
    LayoutInflater.from(context)
      .inflate(R.layout.opt_out_ad_view, this, true)
    parentAdView = this
  }

  override fun configure(adSlot: AdSlot) {
    resetObjectVars()
    wrappedAdView.configure(adSlot)
    wrappedAdView.parentAdView = this
  }

  override fun configure(adSlot: AdSlot, maxSize: Size) {
    resetObjectVars()
    wrappedAdView.configure(adSlot, maxSize)
    wrappedAdView.parentAdView = this
  }

  private val onScrollChangeListener = ViewTreeObserver.OnScrollChangedListener { checkVisibility() }

  private val onLayoutChangeListener =
    OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> checkVisibility() }

  /**
   * Recomputes all three flags and reports them; with an offset of 0 the lazy-load flag simply
   * mirrors isOnScreen.
   */
  private fun checkVisibility() {
    val rect = Rect()
    synchronized(adViewLock) {
      visibilityStatus = visibilityStatus.copy(
        isOnScreen = getGlobalVisibleRect(rect),
        isWindowActive = isWindowActive()
      )
      if (lazyloadOffset != 0) {
        // Calculation of lazyLoad

        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        val location = IntArray(2)
        wrappedAdView.getLocationOnScreen(location)

        val adViewRect = Rect(
          location[0],
          location[1],
          location[0] + wrappedAdView.width,
          location[1] + wrappedAdView.height
        )
        // Screen rectangle stretched vertically by the offset. Example: a height of 2000 and an
        // offset of 200 give a top of -200 and a bottom of 2200. An ad at y 2100 with height 250
        // spans 2100 to 2350, so it intersects and counts as within lazy-load bounds even though
        // it is not on screen.
        val screenRect = Rect(
          0,
          0 - lazyloadOffset.toInt(),
          screenWidth,
          screenHeight + lazyloadOffset.toInt()
        )

        val isLessThanOffsetFromBeingInView = Rect.intersects(screenRect, adViewRect)

        visibilityStatus = visibilityStatus.copy(isWithinLazyloadBounds = isLessThanOffsetFromBeingInView)
      } else {
        visibilityStatus = visibilityStatus.copy(isWithinLazyloadBounds = visibilityStatus.isOnScreen)
      }
      updateIsAdViewable()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    setupVisibilityListeners()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    clearVisibilityListeners()
  }

  private fun setupVisibilityListeners() {
    val observer = viewTreeObserver
    if (observer.isAlive) {
      // Removing first keeps a repeated attach from registering the same listener twice.
      observer.removeOnScrollChangedListener(onScrollChangeListener)
      observer.addOnScrollChangedListener(onScrollChangeListener)
    }

    removeOnLayoutChangeListener(onLayoutChangeListener)
    addOnLayoutChangeListener(onLayoutChangeListener)
  }

  private fun clearVisibilityListeners() {
    val observer = viewTreeObserver
    if (observer.isAlive) {
      observer.removeOnScrollChangedListener(onScrollChangeListener)
    }

    removeOnLayoutChangeListener(onLayoutChangeListener)
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    synchronized(adViewLock) {
      // Recomputes only the window-active flag; the position flags keep their last computed values
      // until the next checkVisibility.
      visibilityStatus = visibilityStatus.copy(isWindowActive = visibility == VISIBLE && windowVisibility == VISIBLE)
      updateIsAdViewable()
    }
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    synchronized(adViewLock) {
      visibilityStatus = visibilityStatus.copy(isWindowActive = visibility == VISIBLE && this.visibility == VISIBLE)
      updateIsAdViewable()
    }
  }

  private fun updateIsAdViewable() {
    // The first argument is active and on screen; the second is active and within the lazy-load
    // margin.
    wrappedAdView.updateViewability(
      visibilityStatus.isWindowActive && visibilityStatus.isOnScreen,
      visibilityStatus.isWindowActive && visibilityStatus.isWithinLazyloadBounds
    )
  }

  /**
   * True only when both this view and its window are VISIBLE.
   */
  private fun isWindowActive() = visibility == VISIBLE && windowVisibility == VISIBLE

  override fun loadAd(adResultHandler: AdResultHandler?) {
    resetObjectVars()
    // Wraps the caller's handler so that visibility is rechecked after a successful load, giving
    // the new ad current flags; on failure the flags stay reset.
    wrappedAdView.loadAd(object : AdResultHandler {
      override fun onSuccess(adResponse: AdResponse) {
        adResultHandler?.onSuccess(adResponse)
        checkVisibility()
      }

      override fun onFailure(exception: Throwable) {
        adResultHandler?.onFailure(exception)
      }
    })
  }

  override fun addCustomParam(key: String, value: String) {
    wrappedAdView.addCustomParam(key, value)
  }

  override fun removeCustomParam(key: String) {
    wrappedAdView.removeCustomParam(key)
  }

  override fun setOnHeightChangedListener(listener: ((height: Int) -> Unit)?) {
    wrappedAdView.setOnHeightChangedListener(listener)
  }
}
