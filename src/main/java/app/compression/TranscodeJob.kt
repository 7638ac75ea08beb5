/*
 * Unpacks the id, path and config through the helper, plus the nullable output directory and name,
 * and awaits the host's compress with them.
 */
package app.compression

import io.flutter.plugin.common.MethodCall

class TranscodeJob(private val host: VideoCompressor, private val helper: CompressPlugin, private val methodCall: MethodCall) {
    suspend fun run(): Any = host.compress(
        helper.argString(methodCall,"id"),
        helper.argString(methodCall, "path"),
        helper.config(methodCall),
        methodCall.argument<String>("outputDir"),
        methodCall.argument<String>("outputName"),
    )
}
