/*
 * Sends WebChromeClient messages through Engine as the Dart side would: case 0 creates a client
 * under id 7, cases 1 to 5 with true turn c, d, e, f and g true, and case 3 with false turns e
 * back to false.
 */
package webview

import host.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebViewPluginTest {
  @Test
  fun createsClientAndSetsEachFlag() {
    val engine = Engine(listen = false)
    // listOf(null) is a success reply with no value.
    assertEquals(listOf(null), engine.send("webview.WebChromeClient.0", listOf(7L)))
    for (case in 1..5) {
      assertEquals(listOf(null), engine.send("webview.WebChromeClient.$case", listOf(7L, true)))
    }
    val client = engine.webView.instanceManager.getInstance(7L) as WebChromeClientImpl
    assertEquals(listOf(true, true, true, true, true), listOf(client.c, client.d, client.e, client.f, client.g))
    engine.send("webview.WebChromeClient.3", listOf(7L, false))
    assertEquals(false, client.e)
  }

  @Test
  fun malformedMessageAnswersNoReply() {
    val engine = Engine(listen = false)
    // The casts stand outside the handler's try: a wrong type, or an id that names no client, sends no reply.
    assertNull(engine.send("webview.WebChromeClient.0", listOf("7")))
    // Id 8 was never created by case 0.
    assertNull(engine.send("webview.WebChromeClient.1", listOf(8L, true)))
  }
}
