// Stand-in for the Flutter engine's embedding, which no registry serves.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Stores the handler itself; Flutter wraps it for decoding.
     */
    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
