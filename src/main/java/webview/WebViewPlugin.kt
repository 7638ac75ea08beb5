/*
 * onAttachedToEngine builds one WebChromeClientApi around the shared InstanceManager and opens six
 * channels named webview.WebChromeClient.0 to webview.WebChromeClient.5. It keeps them so that
 * onDetachedFromEngine can clear their handlers.
 */
package webview

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Registers one [WebChromeClientFlagHandler] for each message kind 0 to 5 on its own channel. For kinds 1
 * to 5 the channel decodes the client id that the Dart side sends into the instance it names.
 */
class WebViewPlugin : FlutterPlugin {
  /** The clients that the Dart side created, by id. */
  val instanceManager = InstanceManager()
  private var channels: List<BasicMessageChannel<Any?>> = emptyList()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val api = WebChromeClientApi(ProxyApiRegistrar(instanceManager))
    channels = (0..5).map { caseIndex ->
      BasicMessageChannel<Any?>(binding.binaryMessenger, "webview.WebChromeClient.$caseIndex").apply {
        val handler = WebChromeClientFlagHandler(api, caseIndex)
        // Kind 0 gets each message untouched.
        if (caseIndex == 0) {
          setMessageHandler(handler)
        } else {
          // For example, a message [7, true] reaches the handler as [the instance under 7, true];
          // an unregistered id becomes null.
          setMessageHandler { message, reply ->
            val args = message as List<Any?>
            handler.onMessage(listOf(instanceManager.getInstance(args[0] as Long)) + args.drop(1), reply)
          }
        }
      }
    }
  }

  /**
   * Removing every handler and emptying the list lets a later attach start with fresh channels.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channels.forEach { it.setMessageHandler(null) }
    channels = emptyList()
  }
}
