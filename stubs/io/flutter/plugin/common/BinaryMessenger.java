// Stand-in for the Flutter engine's BinaryMessenger: messages are Java objects, with no byte encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Sends a message from the platform side to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets the platform side's handler for the channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
