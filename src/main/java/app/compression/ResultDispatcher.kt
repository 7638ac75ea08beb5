package app.compression

import io.flutter.plugin.common.MethodChannel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.withContext

/**
 * Runs [block] on [context] and reports its outcome to a Flutter [MethodChannel.Result]: the value
 * on success, otherwise an error code chosen by the exception type (cancelled, bad arguments,
 * permission denied, or [errorCode] with the stack trace).
 */
internal class ResultDispatcher(
    private val context: CoroutineContext,
    private val block: suspend () -> Any?,
    private val result: MethodChannel.Result,
    private val errorCode: String,
) {
    /**
     * Reports to result exactly once: runCatching yields either a value or a throwable, never
     * both.
     */
    suspend fun dispatch() {
        @Suppress("TooGenericExceptionCaught")
        val runResult = runCatching { withContext(context) { BlockRunner(block).run() } }
        if (runResult.isSuccess) {
            // A null return from the block is sent as a null success.
            result.success(runResult.getOrNull())
        }

        runResult.exceptionOrNull()?.let { throwable ->
            when (throwable) {
                is CompressionCancelledException -> {
                    result.error("cancelled", throwable.message, null)
                }

                is CompressionArgumentException -> {
                    result.error("bad_arguments", throwable.message, null)
                }

                is PermissionDeniedException -> {
                    result.error("permission_denied", throwable.message, null)
                }

                else -> {
                    // Only errors outside the three known types carry a stack trace, under the
                    // caller's errorCode.
                    result.error(errorCode, throwable.message, stackTraceOf(throwable))
                }
            }
        }
    }
}

/** The stack trace of [throwable] as a String: the details of an unexpected error. */
internal fun stackTraceOf(throwable: Throwable): String = throwable.stackTraceToString()
