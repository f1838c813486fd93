/*
 * Bridges Android broadcasts to Flutter over one method channel and two event channels. Dart calls
 * on the method channel register or unregister three broadcast receivers: one for scan results
 * with caller-chosen actions, one for button broadcasts, and one UniversalBroadcastReceiver. Scan
 * results go to the events stream and button broadcasts to the button_events stream, each only
 * while Dart listens, because a null sink drops them. A flag per receiver makes repeated start or
 * stop calls no-ops. onAttachedToEngine must run before any call, since it sets the context the
 * receivers are registered on.
 */
package com.example.mookh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.example.mookh.scanner.UniversalBroadcastReceiver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The plugin is the stream handler for the events channel only. The button_events channel has its
 * own handler object, so cancelling one stream never clears the other stream's sink.
 */
class ScannerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var buttonEventChannel: EventChannel
    /**
     * Set by onListen and cleared by onCancel. While it is null, scan results are thrown away, not
     * buffered.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var buttonEventSink: EventChannel.EventSink? = null
    private lateinit var context: Context
    /**
     * Each flag is set only after the platform call succeeds, so a failed registration can be
     * tried again. A failed unregistration leaves its flag true.
     */
    private var isRegistered = false
    private var isButtonRegistered = false
    private var isUniversalRegistered = false

    /**
     * It is registered without a handler, so onReceive runs on the main thread, which is the
     * thread the event sink must be called from.
     */
    private val scannerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // A "data" extra is required; "barcode" takes precedence when present
                val data = it.getStringExtra("data") ?: return
                // Example: extras data="123" and barcode="ABC" send {"data": "ABC"}. Only
                // data="123" sends {"data": "123"}. Only barcode="ABC" sends nothing.
                eventSink?.success(mapOf("data" to (it.getStringExtra("barcode") ?: data)))
            }
        }
    }

    /**
     * Logs the whole intent, then sends a map built from it to the button_events stream. An intent
     * with no action is logged but not sent.
     */
    private val buttonReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("ScannerPlugin", "=== BUTTON RECEIVER TRIGGERED ===")
            Log.d("ScannerPlugin", "Action: ${intent?.action}")
            Log.d("ScannerPlugin", "Package: ${intent?.`package`}")
            Log.d("ScannerPlugin", "Component: ${intent?.component}")
            Log.d("ScannerPlugin", "Categories: ${intent?.categories}")
            Log.d("ScannerPlugin", "Data: ${intent?.data}")
            Log.d("ScannerPlugin", "DataString: ${intent?.dataString}")
            Log.d("ScannerPlugin", "Type: ${intent?.type}")
            Log.d("ScannerPlugin", "Scheme: ${intent?.scheme}")
            Log.d("ScannerPlugin", "Flags: ${intent?.flags}")
            
            // Log all extras with types
            intent?.extras?.let { extras ->
                Log.d("ScannerPlugin", "Extras count: ${extras.size()}")
                for (key in extras.keySet()) {
                    val value = extras.get(key)
                    Log.d("ScannerPlugin", "Extra - $key: $value (${value?.javaClass?.simpleName})")
                }
            } ?: Log.d("ScannerPlugin", "No extras found")
            
            intent?.let {
                val action = it.action
                if (action != null) {
                    // The timestamp is the time of delivery on this device, in epoch milliseconds,
                    // not a time carried by the intent.
                    val buttonData = mutableMapOf<String, Any>(
                        "action" to action,
                        "timestamp" to System.currentTimeMillis()
                    )
                    
                    // If this came through ButtonEventReceiver, get the original action
                    if (action == "com.example.scanner.button_event") {
                        val originalAction = it.getStringExtra("original_action")
                        // A relayed broadcast without original_action is still sent, with
                        // "unknown" in its place.
                        buttonData["original_action"] = originalAction ?: "unknown"
                        buttonData["source"] = "ButtonEventReceiver"
                    } else {
                        buttonData["source"] = "direct"
                    }
                    
                    // Add keycode if available
                    val keycode = it.getIntExtra("keycode", -1)
                    // -1 stands for a missing keycode, so a keycode that really is -1, or one sent
                    // as a non-int, is left out here. Its raw value still appears under extras.
                    if (keycode != -1) {
                        buttonData["keycode"] = keycode
                    }
                    
                    // Add any extras from the button event
                    it.extras?.let { extras ->
                        val extrasMap = mutableMapOf<String, Any?>()
                        for (key in extras.keySet()) {
                            // The channel carries plain values only: others, such as a media button's KeyEvent, go as text
                            extrasMap[key] = extras.get(key)?.let { v -> if (v is String || v is Number || v is Boolean) v else v.toString() }
                        }
                        // All extras are copied here, so keycode and original_action also show up
                        // in this map, in the form they were sent.
                        buttonData["extras"] = extrasMap
                    }
                    
                    Log.d("ScannerPlugin", "Sending button data to Flutter: $buttonData")
                    // Nothing is sent when Dart has no listener on button_events.
                    buttonEventSink?.success(buttonData)
                    Log.d("ScannerPlugin", "=== END BUTTON RECEIVER ===")
                }
            }
        }
    }

    // Universal receiver for multiple scanner types and protocols
    private val universalReceiver = UniversalBroadcastReceiver()

    /**
     * This must finish before any method call or stream event, because the register helpers read
     * the lateinit context and would throw before it is set. The channel names must match the ones
     * used on the Dart side.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives activities, so receivers registered on it stay active
        // until they are unregistered by a stop call, onCancel or onDetachedFromEngine.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.example.scanner/channel")
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.example.scanner/events")
        eventChannel.setStreamHandler(this)
        
        // Add button event channel
        buttonEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.example.scanner/button_events")
        // Listening here only stores the sink. It does not register the button receiver, so Dart
        // must also call startButtonListening.
        buttonEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                buttonEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                buttonEventSink = null
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startScanning" -> {
                // A missing actions argument becomes an empty list, which registers a receiver
                // that matches no broadcast. That still sets the flag, so later startScanning
                // calls are ignored until stopScanning, whatever list they pass.
                val actions = call.argument<List<String>>("actions")
                registerReceiver(actions.orEmpty())
                // Success is returned even when registration failed. That failure goes to the
                // events stream as an error, and only if Dart is listening.
                result.success(null)
            }
            "stopScanning" -> {
                unregisterReceiver()
                result.success(null)
            }
            "startButtonListening" -> {
                registerButtonReceiver()
                result.success(null)
            }
            "stopButtonListening" -> {
                unregisterButtonReceiver()
                result.success(null)
            }
            "startUniversalMonitoring" -> {
                registerUniversalReceiver()
                // The flag is checked after the attempt. An earlier successful registration also
                // yields success, and a failure, which registerUniversalReceiver only logs,
                // becomes an error here.
                if (isUniversalRegistered) result.success(null)
                else result.error("UNIVERSAL_REGISTRATION_ERROR", "Failed to register universal receiver", null)
            }
            "stopUniversalMonitoring" -> {
                unregisterUniversalReceiver()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun registerReceiver(actions: List<String>) {
        if (isRegistered) return
        val filter = IntentFilter().apply {
            actions.forEach { addAction(it) }
        }
        try {
            context.registerReceiver(scannerReceiver, filter)
            isRegistered = true
        } catch (e: Exception) {
            eventSink?.error("REGISTRATION_ERROR", "Failed to register receiver", e.message)
        }
    }

    private fun unregisterReceiver() {
        if (!isRegistered) return
        try {
            context.unregisterReceiver(scannerReceiver)
            isRegistered = false
        } catch (e: Exception) {
            eventSink?.error("UNREGISTRATION_ERROR", "Failed to unregister receiver", e.message)
        }
    }

    private fun registerButtonReceiver() {
        if (isButtonRegistered) return
        Log.d("ScannerPlugin", "=== REGISTERING BUTTON RECEIVER ===")
        val filter = IntentFilter().apply {
            // Listen for button events broadcasted by ButtonEventReceiver
            addAction("com.example.scanner.button_event")
            
            // Several actions in this filter also appear in the universal filter. When both
            // receivers are registered, one such broadcast reaches both of them.
            addAction("android.intent.action.BUTTON_PRESSED")
            addAction("android.intent.action.MEDIA_BUTTON")
            
            addAction("android.intent.action.CAMERA_BUTTON")
            addAction("android.intent.action.SEARCH")
            
            // PDA/Scanner specific actions
            addAction("com.scanner.button.pressed")
            addAction("com.scanner.button")
            addAction("com.scanner.scan.button")
            addAction("com.scanner.trigger")
            
            addAction("com.speedata.button")
            addAction("com.speedata.scan")
            addAction("com.speedata.trigger")
            
            addAction("nlscan.action.BUTTON_PRESSED")
            addAction("nlscan.action.SCAN_BUTTON")
            addAction("nlscan.action.TRIGGER")
            
            addAction("com.honeywell.aidc.action.SCAN_BUTTON")
            addAction("com.honeywell.aidc.action.TRIGGER")
            
            addAction("com.symbol.datawedge.api.SCAN_BUTTON")
            addAction("com.symbol.datawedge.api.TRIGGER")
            
            addAction("android.intent.action.KEYCODE_BUTTON_A")
            addAction("android.intent.action.KEYCODE_BUTTON_B")
            addAction("android.intent.action.KEYCODE_BUTTON_X")
            addAction("android.intent.action.KEYCODE_BUTTON_Y")
            addAction("android.intent.action.KEYCODE_DPAD_CENTER")
            addAction("android.intent.action.KEYCODE_ENTER")
            addAction("android.intent.action.KEYCODE_SPACE")
            
            addAction("com.example.scanner.SCAN_BUTTON")
            addAction("com.example.scanner.TRIGGER")
            addAction("scan.button.pressed")
            addAction("trigger.pressed")
            
            addAction("com.android.server.InputMethodManagerService.button_pressed")
        }
        
        // For the filter above this logs 31 actions.
        Log.d("ScannerPlugin", "Registered ${filter.countActions()} button actions")
        try {
            context.registerReceiver(buttonReceiver, filter)
            isButtonRegistered = true
            Log.d("ScannerPlugin", "Button receiver registered successfully")
        } catch (e: Exception) {
            Log.e("ScannerPlugin", "Failed to register button receiver: $e")
            // As on the scan path, the failure reaches Dart only if the button stream has a
            // listener. startButtonListening still returns success.
            buttonEventSink?.error("BUTTON_REGISTRATION_ERROR", "Failed to register button receiver", e.message)
        }
    }

    private fun unregisterButtonReceiver() {
        if (!isButtonRegistered) return
        try {
            context.unregisterReceiver(buttonReceiver)
            isButtonRegistered = false
        } catch (e: Exception) {
            buttonEventSink?.error("BUTTON_UNREGISTRATION_ERROR", "Failed to unregister button receiver", e.message)
        }
    }

    private fun registerUniversalReceiver() {
        if (isUniversalRegistered) return
        try {
            // Unlike the other filters, this one is built inside try, so any exception from
            // building it or from registering is caught and only logged.
            val filter = IntentFilter().apply {
                addAction("android.intent.action.BUTTON_PRESSED")           // System button
                addAction("android.intent.action.MEDIA_BUTTON")             // System media button
                addAction("android.intent.action.CAMERA_BUTTON")            // Camera button
                addAction("android.intent.action.SCREEN_ON")                // Screen events
                addAction("android.intent.action.SCREEN_OFF")               // Screen events
                addAction("android.intent.action.USER_PRESENT")             // User interaction
                
                // Device-specific scanner broadcasts
                addAction("com.scanner.broadcast")                          // Generic scanner broadcast
                addAction("com.scanner.button.pressed") // Scanner buttons
                addAction("com.speedata.button")        // Speedata scanners
                addAction("nlscan.action.BUTTON_PRESSED") // Newland scanners
                addAction("nlscan.action.SCANNER_RESULT") // Newland scan results
                addAction("com.honeywell.decode.intent.action.SCAN_RESULT")  // Honeywell scan results
                addAction("com.zebra.scanner.action.BARCODE_SCANNED")        // Zebra scan results
                addAction("com.motorola.scanner.action.BARCODE_SCANNED")     // Motorola scan results
                addAction("com.datalogic.decode.intent.action.SCAN_RESULT")  // Datalogic scan results
                addAction("com.intermec.datacollection.DECODE_DATA")         // Intermec scan results
                addAction("com.bluebird.scanner.action.BARCODE_SCANNED")     // Bluebird scan results
                addAction("com.cipherlab.barcode.RECVD")                     // Cipherlab scan results
                addAction("com.unitech.scanner.BARCODE_RESULT")              // Unitech scan results
                addAction("com.newland.scanner.action.BARCODE_SCANNED")      // Newland alternate
            }
            
            // For this filter this logs 20 actions.
            Log.d("ScannerPlugin", "Registering universal receiver with ${filter.countActions()} actions")
            context.registerReceiver(universalReceiver, filter)
            isUniversalRegistered = true
            Log.d("ScannerPlugin", "Universal receiver registered successfully")
        } catch (e: Exception) {
            Log.e("ScannerPlugin", "Failed to register universal receiver: ${e.message}")
        }
    }

    private fun unregisterUniversalReceiver() {
        if (!isUniversalRegistered) return
        try {
            context.unregisterReceiver(universalReceiver)
            isUniversalRegistered = false
            Log.d("ScannerPlugin", "Universal receiver unregistered")
        } catch (e: Exception) {
            Log.e("ScannerPlugin", "Failed to unregister universal receiver: ${e.message}")
        }
    }

    /**
     * Replaces any earlier sink. The scan receiver does not have to be registered yet, because
     * startScanning is a separate call.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        // Cancelling the scan stream also stops the scan receiver. The universal receiver stays
        // registered until stopUniversalMonitoring or detach.
        unregisterReceiver()
        // The button stream may still be listened to
        if (buttonEventSink == null) unregisterButtonReceiver()
    }

    /**
     * Clears all three channel handlers, then unregisters all three receivers. Each unregister
     * call does nothing if its flag is already false.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        buttonEventChannel.setStreamHandler(null)
        unregisterReceiver()
        unregisterButtonReceiver()
        unregisterUniversalReceiver()
    }
}
