// Stand-in for the Flutter engine's embedding, which no registry serves: keeps, by channel name,
// the handler that each channel sets (null clears it); the Dart side finds it here.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, Any>()

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun handler(channel: String): Any? = handlers[channel]
}
