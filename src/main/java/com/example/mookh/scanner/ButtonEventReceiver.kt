/*
 * Dumps each incoming broadcast's fields and extras to the debug log, then rebroadcasts it under
 * one fixed action carrying the original action, the keycode, a receipt timestamp and a copy of
 * every original extra. Both parameters are nullable. A null intent still produces a forward, with
 * null action and keycode values. A null context means nothing is sent.
 */
package com.example.mookh.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Logs every received broadcast in detail and forwards it as a button event.
 */
class ButtonEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("ButtonEventReceiver", "=== BROADCAST RECEIVED ===")
        Log.d("ButtonEventReceiver", "Action: ${intent?.action}")
        Log.d("ButtonEventReceiver", "Package: ${intent?.`package`}")
        Log.d("ButtonEventReceiver", "Component: ${intent?.component}")
        Log.d("ButtonEventReceiver", "Categories: ${intent?.categories}")
        Log.d("ButtonEventReceiver", "Data: ${intent?.data}")
        Log.d("ButtonEventReceiver", "DataString: ${intent?.dataString}")
        Log.d("ButtonEventReceiver", "Type: ${intent?.type}")
        Log.d("ButtonEventReceiver", "Scheme: ${intent?.scheme}")
        Log.d("ButtonEventReceiver", "Flags: ${intent?.flags}")

        val extras = intent?.extras
        if (extras != null) {
            Log.d("ButtonEventReceiver", "Extras count: ${extras.size()}")
            for (key in extras.keySet()) {
                // Bundle.get is untyped, so values of any type are logged together with their
                // runtime class name, and a null value prints as null in both places.
                val value = extras.get(key)
                Log.d("ButtonEventReceiver", "Extra - $key: $value (${value?.javaClass?.simpleName})")
            }
        } else {
            Log.d("ButtonEventReceiver", "No extras found")
        }

        Log.d("ButtonEventReceiver", "=== END BROADCAST INFO ===")

        // Forward the broadcast to ScannerPlugin via a custom action
        val forwardAction = "com.example.scanner.button_event"
        val forwardIntent = Intent(forwardAction).apply {
            // Copy the original action and keycode
            putExtra("original_action", intent?.action)
            // Intent.getIntExtra returns the default of -1 when the extra is absent or not stored
            // as an int. With a null intent the stored value is null.
            putExtra("keycode", intent?.getIntExtra("keycode", -1))
            putExtra("timestamp", System.currentTimeMillis())

            // Copy any additional extras
            if (extras != null) {
                // This runs last, so an original extra named keycode, original_action or timestamp
                // replaces the value set above. For example, an incoming keycode stored as a
                // String overrides the -1 default.
                putExtras(extras)
            }
        }

        // Send broadcast that ScannerPlugin can receive
        context?.sendBroadcast(forwardIntent)
        // This line is logged even when context is null and no broadcast was sent.
        Log.d("ButtonEventReceiver", "Forwarded event to ScannerPlugin")
    }
}
