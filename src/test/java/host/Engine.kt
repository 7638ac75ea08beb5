/*
 * start dispatches a message on the shared DartMessenger and returns a Pending that its reply
 * callback fills. await runs drive until that Pending is done, so every blocking call waits only
 * on the main looper's progress. Progress events reach the progress list only when listen is true,
 * because init then sets a Dart handler on the progress channel and sends it a "listen" call. The
 * plug-ins are public so tests can reach their state directly.
 */
package host

import android.content.Context
import android.os.Looper
import app.compression.CompressPlugin
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import webview.WebViewPlugin

/**
 * Plays the Flutter engine's part under Robolectric for the tests and the host example: attaches every
 * plug-in to one messenger, sends messages as the Dart side would, and drives the main looper until
 * each reply is in.
 */
class Engine(listen: Boolean = true) {
    val context: Context = RuntimeEnvironment.getApplication()
    val messenger = DartMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    val compress = CompressPlugin()
    val webView = WebViewPlugin()

    /** The progress events received on the event channel, in order. */
    val progress = mutableListOf<Any?>()

    /**
     * done is kept apart from reply because a null reply, from a call that is not implemented,
     * still counts as arrived.
     */
    class Pending {
        var done = false
        var reply: Any? = null
    }

    init {
        compress.onAttachedToEngine(binding)
        webView.onAttachedToEngine(binding)
        if (listen) {
            // Each event arrives as a list and only its first element is kept; a null event is
            // dropped.
            messenger.setDartHandler(PROGRESS) { event, _ -> (event as List<*>?)?.let { progress.add(it[0]) } }
            messenger.dispatch(PROGRESS, MethodCall("listen", null), null)
        }
    }

    /** Sends [message] on [channel]; the returned Pending fills when the reply arrives. */
    fun start(channel: String, message: Any?) =
        Pending().also { pending -> messenger.dispatch(channel, message) { pending.reply = it; pending.done = true } }

    fun startCall(method: String, args: Map<String, Any?>? = null) = start(CHANNEL, MethodCall(method, args))

    /** Runs the main looper, 10 ms of its clock a step, giving background threads a moment, until [until] holds. */
    fun drive(until: () -> Boolean) {
        // The deadline is on the wall clock, since the looper's own clock moves only when drive
        // advances it.
        val deadline = System.currentTimeMillis() + 60_000
        while (!until()) {
            check(System.currentTimeMillis() < deadline) { "no reply within 60 s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The short sleep lets background threads post their results before the next step.
            Thread.sleep(1)
        }
    }

    fun await(pending: Pending): Any? = pending.also { drive { it.done } }.reply

    /** A method call on the plug-in's channel: [value], [code, message, details], or null when not implemented. */
    fun call(method: String, args: Map<String, Any?>? = null) = await(startCall(method, args)) as List<*>?

    fun send(channel: String, message: Any?) = await(start(channel, message))

    fun detach() {
        compress.onDetachedFromEngine(binding)
        webView.onDetachedFromEngine(binding)
    }

    companion object {
        const val CHANNEL = "flutter_compress"
        const val PROGRESS = "flutter_compress/progress"
    }
}
