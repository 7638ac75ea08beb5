/*
 * Holds a suspend block; run() invokes it and returns its result, as ResultDispatcher does inside
 * withContext.
 */
package app.compression

internal class BlockRunner(private val block: suspend () -> Any?) {
    suspend fun run(): Any? = block()
}
