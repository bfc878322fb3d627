package nl.selsaren.optoutadvertising.sdk

import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Plays the renderer's part for the tests: the view takes the frame its parent gives it (ShadowWebView stays 0x0),
 * and every script the web view is asked to run is kept with its callback (ShadowWebView keeps only the last).
 */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
  /**
   * Every script is kept in call order, each with its callback, which may be null.
   */
  val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

  @Implementation
  public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts += script to callback
  }

  /**
   * Forwards to View's own setFrame, so layout gives the web view the size its parent assigns
   * instead of 0x0.
   */
  @Implementation
  protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) =
    reflector(ViewReflector::class.java, realView).setFrame(left, top, right, bottom)

  @ForType(View::class)
  interface ViewReflector {
    @Direct
    fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
  }
}
