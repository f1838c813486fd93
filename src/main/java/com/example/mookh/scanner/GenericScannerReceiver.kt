/*
 * Extracts a barcode string from scanner broadcasts. Three known actions each have their own extra
 * name. Any other action tries five extra names in order. A non-empty result is rebroadcast under
 * one common action, with the value in both data and barcode extras. Exceptions thrown while
 * reading or sending are logged instead of propagating out of onReceive.
 */
package com.example.mookh.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class GenericScannerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Every branch ends in an empty-string fallback, so barcode is never null. For an
            // unknown action carrying SCAN_BARCODE1="A1" and value="B2", the chain stops at
            // SCAN_BARCODE1 and yields A1.
            val barcode = when (intent.action) {
                "com.scanner.broadcast" -> intent.getStringExtra("data") ?: ""
                "com.android.scanner.service_action.scan_result" -> intent.getStringExtra("scan_data") ?: ""
                "com.android.scanservice.scanresult" -> intent.getStringExtra("value") ?: ""
                else -> intent.getStringExtra("barcode")
                    ?: intent.getStringExtra("SCAN_BARCODE1")
                    ?: intent.getStringExtra("SCAN_BARCODE")
                    ?: intent.getStringExtra("value")
                    ?: intent.getStringExtra("data")
                    ?: ""
            }

            // Its own action already reaches the app: sent again, it would come back here without end
            if (barcode.isNotEmpty() && intent.action != "com.scanner.broadcast") {
                // Both extra names carry the same value, so readers of either key get the barcode.
                val forwardIntent = Intent("com.scanner.broadcast").apply {
                    putExtra("data", barcode)
                    putExtra("barcode", barcode)
                }
                context.sendBroadcast(forwardIntent)
            }
        } catch (e: Exception) {
            Log.e("GenericScanner", "Error processing scan", e)
        }
    }
}
