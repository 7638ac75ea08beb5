// Stand-in for the Flutter engine's messenger: it delivers each message, on the calling thread, to the
// handler set for its channel name on the other side, and hands the reply back.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public final class DartMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        platformHandlers.put(channel, handler);
    }

    /** Sends a message from the Dart side to the platform handler of the channel. */
    public void dispatch(String channel, Object message, BinaryReply callback) {
        deliver(platformHandlers.get(channel), message, callback);
    }

    /** Sets the Dart side's handler for messages the platform sends on the channel. */
    public void setDartHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    // No handler answers null; a handler that throws is logged and answers null, as the engine does.
    private static void deliver(BinaryMessageHandler handler, Object message, BinaryReply callback) {
        // A reply may be given more than once here, as when a handler replies and then throws; the
        // engine throws IllegalStateException on a second reply.
        BinaryReply reply = callback != null ? callback : value -> { };
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(message, reply);
        } catch (RuntimeException e) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
            reply.reply(null);
        }
    }
}
