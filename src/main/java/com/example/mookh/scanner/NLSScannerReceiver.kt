/*
 * Acts only on the nlscan result action. It reads the barcode, its type and a scan state that
 * defaults to -1 when absent, then rebroadcasts successful scans under the same action with data,
 * barcode and type extras.
 */
package com.example.mookh.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class NLSScannerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (intent.action == "nlscan.action.SCANNER_RESULT") {
                val barcode: String? = intent.getStringExtra("SCAN_BARCODE1")
                val type: String? = intent.getStringExtra("SCAN_BARCODE_TYPE")
                val scanState = intent.getIntExtra("SCAN_STATE", -1)

                // Only scans reporting state 0 are forwarded
                if (scanState == 0 && !barcode.isNullOrEmpty()) {
                    // The forward reuses the incoming action but carries no SCAN_STATE or
                    // SCAN_BARCODE1 extra. If this receiver gets it back, the state reads -1 and
                    // the check above drops it instead of sending it again.
                    val forwardIntent = Intent("nlscan.action.SCANNER_RESULT").apply {
                        putExtra("data", barcode)
                        putExtra("barcode", barcode)
                        putExtra("type", type)
                    }
                    context.sendBroadcast(forwardIntent)
                }
            }
        } catch (e: Exception) {
            Log.e("NLSScanner", "Error processing scan", e)
        }
    }
}
