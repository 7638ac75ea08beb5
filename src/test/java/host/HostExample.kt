/*
 * Reads the calls file line by line, splitting each line into a command word and the rest, and
 * either sets up the fake device or sends a call through one Engine. Calls marked & are kept in
 * sent with their Pending. After every line the finished ones are printed and dropped, then the
 * collected progress events and service starts and stops are printed and cleared, so each appears
 * once, under the line that caused it. When the file ends, drive waits for the calls still running
 * and prints them.
 */
package host

import android.Manifest
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * The host example: plays the Flutter engine with [Engine] and runs the calls file named by -Dcalls, one a line:
 *   <method> <JSON arguments>        a method call on the compression plug-in's channel
 *   send <channel> <JSON message>    a message on a WebView channel
 *   video <path> <width> <height> <durationMs> <bitrate>
 *                                    the device's part: a video's metadata and one frame (at 0 ms) for path,
 *                                    and, when path does not exist, a file of the size those give
 *   & <method> <JSON arguments>      a method call sent without waiting: its reply prints when it comes in
 *   client <id>                      the flags of the WebChromeClient that the WebView plug-in holds under id
 *   wait <ms>                        runs the main looper's clock on (a service stops after a grace period)
 * A JSON string "@file:<path>" passes that file's bytes; JSON integers pass as Long. Lines starting with # are
 * comments. It prints each reply, progress event and service start or stop. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    @Test
    fun run() {
        val e = Engine()
        val sent = mutableListOf<Pair<String, Engine.Pending>>()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // granted at install on a device, as the plug-in's manifest declares them
        app.grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
        File(checkNotNull(System.getProperty("calls")) { "name the calls file: -Dcalls=<file>" }).forEachLine { line ->
            val (head, rest) = line.trim().split(Regex("\\s+"), 2) + ""
            if (head.isEmpty() || head.startsWith("#")) return@forEachLine
            println("> ${line.trim()}")
            when (head) {
                "video" -> video(rest.split(Regex("\\s+")))
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
                "&" -> rest.split(Regex("\\s+"), 2).let { (method, args) -> sent += method to e.startCall(method, arguments(args)) }
                "client" -> (e.webView.instanceManager.getInstance(rest.toLong()) as webview.WebChromeClientImpl?)?.run {
                    // this.e reads the client's field, since a bare e inside run would name the
                    // local Engine.
                    println("  c=$c d=$d e=${this.e} f=$f g=$g")
                } ?: println("  no client")
                "send" -> rest.split(Regex("\\s+"), 2).let { (channel, message) ->
                    println("  reply: ${show(e.send(channel, json(JSONTokener(message).nextValue())))}")
                }
                else -> printReply("", e.call(head, arguments(rest)))
            }
            sent.filter { it.second.done }.forEach { (method, pending) -> printReply("$method ", pending.reply as List<*>?) }
            sent.removeAll { it.second.done }
            e.progress.forEach { println("  progress: $it") }
            e.progress.clear()
            // generateSequence stops at the first null, which empties each recorded queue.
            generateSequence { app.nextStartedService }.forEach { println("  service started: ${it.component?.className}") }
            generateSequence { app.nextStoppedService }.forEach { println("  service stopped: ${it.component?.className}") }
        }
        e.drive { sent.all { it.second.done } }
        sent.forEach { (method, pending) -> printReply("$method ", pending.reply as List<*>?) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun arguments(text: String) = json(JSONObject(text.ifEmpty { "{}" })) as Map<String, Any?>

    /**
     * Error replies print only their code and message; details are left out.
     */
    private fun printReply(label: String, reply: List<*>?) = println(when (reply?.size) {
        null -> "  ${label}not implemented"
        1 -> "  $label= ${show(reply[0])}"
        else -> "  ${label}error ${reply[0]}: ${reply[1]}"
    })

    private fun video(args: List<String>) {
        // A line with fewer than five values throws here.
        val (path, width, height, durationMs, bitrate) = args
        val source = DataSource.toDataSource(path)
        mapOf(METADATA_KEY_VIDEO_WIDTH to width, METADATA_KEY_VIDEO_HEIGHT to height, METADATA_KEY_DURATION to durationMs,
            METADATA_KEY_BITRATE to bitrate).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        ShadowMediaMetadataRetriever.addFrame(source, 0L, Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888))
        // Existing files are left as they are. The size is what the metadata implies, computed in
        // Long before dividing: 8,000,000 bit/s × 10,000 ms / 8000 = 10,000,000 bytes.
        File(path).takeIf { !it.exists() }?.writeBytes(ByteArray((bitrate.toLong() * durationMs.toLong() / 8000).toInt()))
    }

    /** JSON as the engine's codec hands it over: Map, List, Long, Double, String, or a file's bytes. */
    private fun json(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { json(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { json(value.get(it)) }
        is Int -> value.toLong()
        // JSON null becomes null instead of the JSONObject.NULL object.
        JSONObject.NULL -> null
        is String -> if (value.startsWith("@file:")) File(value.removePrefix("@file:")).readBytes() else value
        else -> value
    }

    /**
     * Byte arrays print as their size only, inside maps as well.
     */
    private fun show(value: Any?): Any? = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.mapValues { show(it.value) }
        else -> value
    }
}
