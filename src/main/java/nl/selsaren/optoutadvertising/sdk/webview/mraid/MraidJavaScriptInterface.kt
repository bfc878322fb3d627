package nl.selsaren.optoutadvertising.sdk.webview.mraid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import nl.selsaren.optoutadvertising.sdk.events.EventLogger
import nl.selsaren.optoutadvertising.sdk.events.EventType
import nl.selsaren.optoutadvertising.sdk.model.Rejections
import nl.selsaren.optoutadvertising.sdk.repository.AdsRepository

private const val TAG = "mraidJS"

internal class MraidJavaScriptInterface(
    private val context: Context,
    private val adsRepository: AdsRepository,
    private val eventLogger: EventLogger,
    private val isViewableCallback: () -> Boolean
) {

    /**
     * Starts as DEFAULT. getState_2 returns its rawValue to the page, so assigning it changes what
     * the ad sees on its next query.
     */
    var state: MraidState = MraidState.DEFAULT
    /**
     * Maps an event name to its listener names. A stored list is never changed in place: each add
     * or remove stores a new list. A list already handed out by getListenersFor therefore stays as
     * it was after later changes.
     */
    private val eventListeners: ConcurrentMap<String, List<String>> = ConcurrentHashMap()

    /**
     * An event nobody registered for gives an empty list, never null.
     */
    fun getListenersFor(event: MraidEvents): List<String> =
        eventListeners[event.rawValue] ?: emptyList()

    /**
     * MRAID_SPEC - 5.1 Initialization
     *
     * @return the version of MRAID supported by the mraid.js file. This first version is 2.0
     */
    @JavascriptInterface
    fun getVersion() = "2.0"

    /**
     * MRAID_SPEC - 5.3.3 Event Listeners
     * NOT USED
     * to add a listener to the main mraid object
     * @param event An event name.
     * @param listener an event listener instance
     */
    @JavascriptInterface
    fun addCustomEventListener(event: String, listener: String) {
        // An event seen for the first time starts from an empty list.
        val listeners = eventListeners[event] ?: emptyList()
        // Duplicates are kept, so adding the same listener twice stores it twice and it appears
        // twice in getListenersFor.
        eventListeners[event] = listeners + listener
    }

    /**
     * MRAID_SPEC - 5.3.3 Event Listeners
     * NOT USED
     * removes an event listener previously added with addEventListener
     * @param event An event name.
     * @param listener an event listener instance
     */
    @JavascriptInterface
    fun removeCustomEventListener(event: String, listener: String) {
        // Removing from an event that was never registered does nothing.
        val listeners = eventListeners[event]
        if (listeners != null) {
            // Drops every copy of the listener. An event left with no listeners keeps an empty
            // list instead of losing its key.
            eventListeners[event] = listeners.filter { it != listener }
        }
    }

    /**
     * MRAID_SPEC - 5.5 Opening New Windows
     *
     * opens a url in default device handling - ie web opens in a native browser
     * should trigger 'playStart'
     * @param url - The url to open
     */
    @JavascriptInterface
    fun open(url: String) {
        // Uri.parse does not validate the text. If no activity can handle the result,
        // startActivity throws ActivityNotFoundException back into this call.
        val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // BROWSABLE limits matches to activities that accept links opened from a browser.
        urlIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        // A new Intent has neither component nor selector. Keeping both null means the target is
        // chosen by action, data and category alone.
        urlIntent.component = null
        urlIntent.selector = null
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity, such as the application context; without it startActivity throws.
        if (context !is Activity) {
            urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(urlIntent)
    }

    /**
     * MRAID_SPEC - 5.6.2 Closing Ad Resources
     * may be called any time. This event should call to shut down this view, closing the adcontainer and returning to the previous activity.
     * should trigger 'stateChange' and 'exposureChange' with state = 'hidden'.
     */
    @JavascriptInterface
    fun close() {
    }

    /**
     * MRAID_SPEC - 5.6.4 Handling the Close Event
     * called when an ad chooses to hide its own close button. The SDK should not display its
     * graphical /button, options may be provided by the SDK for extracting the on-screen touch
     * coordinates to a close event listener.
     */
    @Deprecated(
        """This is deprecated in MRAID 3.0 and is only here for backwards
        compatibility. Marking this as deprecated on the native side has no noticeable effect
        as this is only called from javascript but offers an insight into the MRAID standard."""
    )
    @JavascriptInterface
    fun useCustomClose() {
    }

    /**
     * MRAID_SPEC - 5.6.2 Closing Ad Resources
     * may be called any time. This event should call to shut down all contained web view instances,
     * close the activity and return to the previous activity.
     * should trigger 'stateChange' and 'exposureChange' with state = 'hidden'.
     */
    @JavascriptInterface
    fun unload() {
    }

    /**
     * MRAID_SPEC - 6.1 Scaling
     * Event occurs when the ad requests an expanded view. Optional parameter is a url used if a 2
     * part ad requires http to be loaded after initial view trigger 'stateChange' with state =
     * 'expanded' and 'sizeChange'
     *
     * @param url -  optional url
     */
    @JavascriptInterface
    fun expand(url: String?) {
    }

    /**
     * MRAID_SPEC - 6.1 Scaling
     * required for MRAIDJS ads
     * Will return true if bound by the viewport - will call the exposureChange Event when this
     * value changes.
     * @return boolean if the webview is currently bound by the viewport.
     */
    @Deprecated(
        """This is deprecated in MRAID 3.0 and is only here for backwards
        compatibility. Marking this as deprecated on the native side has no noticeable effect
        as this is only called from javascript but offers an insight into the MRAID standard."""
    )
    /**
     * Asks the callback again on every call, so the answer follows the current view state. The
     * callback runs on the JavaScript bridge thread.
     */
    @JavascriptInterface
    fun isViewable(): Boolean = isViewableCallback()

    /**
     * MRAID_SPEC - 6.3 Playing Video
     * Triggered when the ad requests to play video on the device. The URI may be a link to a
     * streaming media file or local video asset. OPTIONAL Best practice is to pass the video arg
     * to a native activity.
     * @param uri - url or local file intent.
     */
    @JavascriptInterface
    fun playVideo(uri: String) {
    }

    /**
     * MRAID_SPEC - 6.4 Resizing
     * Triggered when the ad requests to change size. Changes to this size are set in
     * setResizeProperties - the size may not exceed the max size - close button should stick to a
     * corner defined by customClosePosition. This only applies to banner webviews.
     * may trigger 'stateChange' and 'sizeChange' with state = 'resized'
     */
    @JavascriptInterface
    fun resize() {
    }

    /**
     * MRAID_SPEC - 5.3.5 Errors
     * Triggered when an error has occured in an ad's mraid implementation. The SDK should be
     * resilient to such faults. This may also be used to capture;
     * invalid event declaration
     * declaring an invalid version
     * setting invalid creative dimensions
     * setting invalid internal size properties for expansion
     * invoking calls such as storePicture()/createCalendarEvent() for an unsupported feature
     * specifying an invalid ad position for close event oversized resize
     * @param message - the message to be logged.
     */
    @JavascriptInterface
    fun error(message: String) {
        // The ad's error text is recorded as an ERROR event through the event logger.
        eventLogger.logEvent(type = EventType.ERROR, message = message)
    }

    /**
     * Triggered when a javascript log is called
     * @param message - the message to be logged.
     */
    @JavascriptInterface
    fun log(message: String) {
        // Goes to logcat only; the event logger never sees these messages.
        Log.i(TAG, "Log: $message")
    }

    /**
     * MRAID_SPEC - 8 MRAID Application SDK Services
     * Triggered to save the image in the uri locally to device photo album. should prompt user
     * before completing.
     * @param uri - image url
     */
    @JavascriptInterface
    fun storePicture(uri: String) {
    }

    /**
     * MRAID_SPEC - 8.4.2 Creating Calendar Events
     * add an event to the native calendar. copied from W3C recommendation for webcal UPDATED to
     * allow a reminder date to be set
     */
    @JavascriptInterface
    fun createCalendarEvent() {
    }

    /**
     * MRAID_SPEC - 9.3 Detecting MRAID Features or Service
     *
     * @return if the service is supported
     */
    @JavascriptInterface
    fun supports(feature: String) = false

    /**
     * MRAID_SPEC - 5.2.1 SDK Environment Properties
     * "placementType": "interstitial",
     * "placementType": "inline",
     *
     * @return placementType of the ad
     */
    @JavascriptInterface
    fun getPlacementType() = "inline"

    /**
     * MRAID_SPEC - 6.2 Getting and Setting Orientation
     *
     * returns a JSON serialized string representing the current orientation properties
     * { "allowOrientationChange": true,
     * "forceOrientation": "portrait"
     * }
     *
     * @return getOrientationProperties
     */
    @JavascriptInterface
    fun getOrientationProperties() = """{
            "allowOrientationChange": true,
            "forceOrientation": "none"
        }"""

    /**
     * MRAID_SPEC - 6.2 Getting and Setting Orientation
     *
     * Overrides the current orientation properties. Similar to setResizeProperites, this function
     * replaces the previous values and is not additive
     * Consumes a properties map with keys
     *
     * @param properties { "allowOrientationChange": true, "forceOrientation": "portrait" }
     */
    @JavascriptInterface
    fun setOrientationProperties(properties: String) {
    }

    /**
     * MRAID_SPEC - 6.2 Getting and Setting Orientation
     *
     * returns an object representing the orientation of the app, per the MRAD component.
     * { "orientation": "portrait"}
     */
    @JavascriptInterface
    fun getCurrentAppOrientation() {
    }

    /**
     * MRAID_SPEC - 6.4.1 Understanding Coordinates and Positions
     *
     * x = Horizontal position (distance from left, using device pixels, as an integer)
     * y = Vertical position (distance from top, using device pixels, as an integer)
     * width = Width of the resized ad element (in device pixels, as an integer)
     * height = Height of the resized ad element (in pixels, as an integer)
     * returns a JSON [e.g. {"x": 270, "y" : 155, "width": 320, "height": 480}] object
     */
    @JavascriptInterface
    fun getCurrentPosition() = """{
            "x": 0,
            "y": 0,
            "width": 350,
            "height": 200
            }"""

    /**
     * MRAID_SPEC - 6.4.1 Understanding Coordinates and Positions
     *
     * x = Horizontal position (distance from left, using device pixels, as an integer)
     * y = Vertical position (distance from top, using device pixels, as an integer)
     * width = Width of the resized ad element (in device pixels, as an integer)
     * height = Height of the resized ad element (in pixels, as an integer)
     * returns a JSON object [e.g. {"x": 270, "y" : 155, "width": 320, "height": 480}]
     */
    @JavascriptInterface
    fun getDefaultPosition() = """{
            "x": 0,
            "y": 0,
            "width": 350,
            "height": 200
            }"""

    /**
     * MRAID_SPEC - 5.3.1 Event Listeners - Required for MRAIDJS
     * Returns one of 'loading', 'default', 'expanded', 'resized', or 'hidden'.
     * @return MraidState
     */
    @JavascriptInterface
    fun getState_2() = state.rawValue

    /**
     * MRAID_SPEC - 6.1 Scaling
     * @return a map of properties specifying the expand properties for the creative
     */
    @JavascriptInterface
    fun getExpandProperties() = ""

    /**
     * MRAID_SPEC - 6.1 Scaling
     * set a map of properties specifying the expand properties for the creative used on expand
     * consumes a properties map with keys "width" = integer, "height" = integer, "useCustomClose"
     * = boolean, "isModal" = boolean, "usePadding" = boolean?
     */
    @JavascriptInterface
    fun setExpandProperties(properties: String) {
    }

    /**
     * MRAID_SPEC - 6.4 Resizing
     * @return max size of the webview as a string
     */
    @JavascriptInterface
    fun getMaxSize() = ""

    /**
     * MRAID_SPEC - 6.4 Resizing
     * @return size of the screen as a string
     */
    @JavascriptInterface
    fun getScreenSize() = ""

    /**
     * MRAID_SPEC - 6.4 Resizing
     * @return a map of properties specifying the resizing properties for the creative
     */
    @JavascriptInterface
    fun getResizeProperties() = ""

    /**
     * MRAID_SPEC - 6.4 Resizing
     * set a map of properties specifying the resize properties for the creative used on resize
     * UNUSED for our purposes
     */
    @JavascriptInterface
    fun setResizeProperties(properties: String) {
    }

    /**
     * MRAID_SPEC - 6.5 Querying for Audio and Other Multimedia Capabilities
     * @return string description of the devices location
     */
    @JavascriptInterface
    fun getLocation() = ""

    /**
     * Saves the selected Rejections in the ads repository
     * @param choice An indication of the users choice whether or not to show ads that promote gambling
     */
    @JavascriptInterface
    fun setGamblingPreference(choice: Boolean) {
        // Rejections is built from the gambling choice alone.
        try {
            adsRepository.setRejections(Rejections(choice))
        } catch (ex: Exception) {
            // Any failure while saving is printed and swallowed, so no exception reaches the page
            // and the call returns normally.
            println(ex)
        }

    }
}
