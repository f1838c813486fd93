/*
 * Logs every field and extra of each broadcast it receives, using NO_ACTION when the intent or its
 * action is null. It then writes a warning-level log when the action contains any of five
 * keywords. It sends nothing and keeps no state, so its only effect is log output.
 */
package com.example.mookh.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Universal broadcast receiver that logs every broadcast it receives
 * and flags actions that look like button or scan events.
 */
class UniversalBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The placeholder lets the keyword test below run without null handling. NO_ACTION
        // contains none of the keywords, so a missing action is never flagged.
        val action = intent?.action ?: "NO_ACTION"

        Log.d("UniversalReceiver", "=== UNIVERSAL BROADCAST RECEIVED ===")
        Log.d("UniversalReceiver", "Action: $action")
        Log.d("UniversalReceiver", "Package: ${intent?.`package`}")
        Log.d("UniversalReceiver", "Component: ${intent?.component}")
        Log.d("UniversalReceiver", "Categories: ${intent?.categories}")
        Log.d("UniversalReceiver", "Data: ${intent?.data}")
        Log.d("UniversalReceiver", "DataString: ${intent?.dataString}")
        Log.d("UniversalReceiver", "Type: ${intent?.type}")
        Log.d("UniversalReceiver", "Scheme: ${intent?.scheme}")
        Log.d("UniversalReceiver", "Flags: ${intent?.flags}")

        val extras = intent?.extras
        if (extras != null) {
            Log.d("UniversalReceiver", "Extras count: ${extras.size()}")
            for (key in extras.keySet()) {
                val value = extras.get(key)
                Log.d("UniversalReceiver", "Extra - $key: $value (${value?.javaClass?.simpleName})")
            }
        } else {
            Log.d("UniversalReceiver", "No extras found")
        }

        Log.d("UniversalReceiver", "=== END UNIVERSAL BROADCAST ===")

        // Check for any action that might be button-related
        val interestingActions = listOf("button", "scan", "trigger", "key", "media")
        // This is a case-insensitive substring match. For example,
        // android.intent.action.MEDIA_BUTTON matches both media and button, and any action
        // containing KEY, such as a vendor KEY_DOWN action, matches key.
        val isInteresting = interestingActions.any { action.contains(it, ignoreCase = true) }

        if (isInteresting) {
            Log.w("UniversalReceiver", "*** POTENTIAL BUTTON/SCAN EVENT DETECTED: $action ***")
        }
    }
}
