/*
 * Holds the API it was created for and five Boolean properties, all false at the start.
 */
package webview

import android.webkit.WebChromeClient

/** A WebChromeClient created for the Dart side, with the five flags that its messages set. */
class WebChromeClientImpl(val api: WebChromeClientApi) : WebChromeClient() {
  var c = false
  var d = false
  var e = false
  var f = false
  var g = false
}
