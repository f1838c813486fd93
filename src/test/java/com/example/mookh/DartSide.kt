package com.example.mookh

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Plays the Dart side of the app: calls methods and listens for events by channel name. */
class DartSide(private val messenger: BinaryMessenger) {
    /** Calls a method on the plugin's channel; returns "success", "notImplemented" or the error's code. */
    fun invoke(method: String, arguments: Map<String, Any?>? = null): String {
        var answer = "none"
        val handler = messenger.handler("com.example.scanner/channel") as MethodChannel.MethodCallHandler
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /** Listens on an event channel; the list (a new one unless given) fills with each event, or each error's code. */
    fun listen(channel: String, events: MutableList<Any?> = mutableListOf()): MutableList<Any?> {
        stream(channel).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event.also(::encode)) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(errorCode) }
        })
        return events
    }

    fun cancel(channel: String) = stream(channel).onCancel(null)

    /** As the channel's codec does: a value that Dart can't receive throws. */
    private fun encode(value: Any?) {
        when (value) {
            null, is String, is Number, is Boolean -> {}
            is List<*> -> value.forEach(::encode)
            is Map<*, *> -> value.forEach { encode(it.key); encode(it.value) }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun stream(channel: String) = messenger.handler(channel) as EventChannel.StreamHandler
}
