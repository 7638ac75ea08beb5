/*
 * Handles one channel message according to a case index fixed at construction. Each branch reads a
 * positional argument list, performs a single action inside a try, and replies with either a
 * wrapped null result or a wrapped error. The casts of the message and its arguments come before
 * the try, so a malformed message throws out of onMessage instead of producing an error reply.
 */
package webview

import io.flutter.plugin.common.BasicMessageChannel

// Case 0 registers a new client under the given id; cases 1 to 5 set one of the client's boolean flags.
class WebChromeClientFlagHandler(
  private val api: WebChromeClientApi,
  private val caseIndex: Int,
) : BasicMessageChannel.MessageHandler<Any?> {
  /**
   * One handler instance serves one action, because caseIndex never changes after construction.
   */
  override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
    when (caseIndex) {
      0 -> {
        val args = message as List<Any?>
        // The id arrives as a Long and becomes the key under which the new instance is stored.
        val instanceIdArg = args[0] as Long
        val wrapped: List<Any?> = try {
          // The new implementation shares this api. Any throw from construction or from
          // addInstance is turned into an error reply below.
          api.registrar.instanceManager.addInstance(instanceIdArg, WebChromeClientImpl(api))
          // Success carries no value, so null is wrapped.
          v2.ResultReplies.wrapResult(null)
        } catch (exception: Throwable) {
          v2.ErrorReplies.wrapError(exception)
        }
        // Exactly one reply is sent per message, after the try has resolved either way.
        reply.reply(wrapped)
      }
      1 -> {
        val args = message as List<Any?>
        // In the flag cases, args[0] is already the decoded instance object rather than an id, and
        // args[1] must be a Boolean.
        val pigeonInstanceArg = args[0] as WebChromeClientImpl
        val valueArg = args[1] as Boolean
        val wrapped: List<Any?> = try {
          pigeonInstanceArg.c = valueArg
          v2.ResultReplies.wrapResult(null)
        } catch (exception: Throwable) {
          v2.ErrorReplies.wrapError(exception)
        }
        reply.reply(wrapped)
      }
      2 -> {
        val args = message as List<Any?>
        val pigeonInstanceArg = args[0] as WebChromeClientImpl
        val valueArg = args[1] as Boolean
        val wrapped: List<Any?> = try {
          pigeonInstanceArg.d = valueArg
          v2.ResultReplies.wrapResult(null)
        } catch (exception: Throwable) {
          v2.ErrorReplies.wrapError(exception)
        }
        reply.reply(wrapped)
      }
      3 -> {
        val args = message as List<Any?>
        val pigeonInstanceArg = args[0] as WebChromeClientImpl
        val valueArg = args[1] as Boolean
        val wrapped: List<Any?> = try {
          // Cases 1 to 4 differ only in which field receives the value: c, d, e or f in turn.
          pigeonInstanceArg.e = valueArg
          v2.ResultReplies.wrapResult(null)
        } catch (exception: Throwable) {
          v2.ErrorReplies.wrapError(exception)
        }
        reply.reply(wrapped)
      }
      4 -> {
        val args = message as List<Any?>
        val pigeonInstanceArg = args[0] as WebChromeClientImpl
        val valueArg = args[1] as Boolean
        val wrapped: List<Any?> = try {
          pigeonInstanceArg.f = valueArg
          v2.ResultReplies.wrapResult(null)
        } catch (exception: Throwable) {
          v2.ErrorReplies.wrapError(exception)
        }
        reply.reply(wrapped)
      }
      else -> {
        // Every index other than 0 to 4 reaches this branch, so index 5 and any out-of-range index
        // both set g.
        val args = message as List<Any?>
        val pigeonInstanceArg = args[0] as WebChromeClientImpl
        val valueArg = args[1] as Boolean
        val wrapped: List<Any?> = try {
          pigeonInstanceArg.g = valueArg
          v2.ResultReplies.wrapResult(null)
        } catch (exception: Throwable) {
          v2.ErrorReplies.wrapError(exception)
        }
        reply.reply(wrapped)
      }
    }
  }
}
