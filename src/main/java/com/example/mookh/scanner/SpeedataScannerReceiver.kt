/*
 * Maps four vendor actions to the extra that holds their barcode and republishes any non-empty
 * value under the showdecodedata action with data and barcode extras. Any other action yields null
 * and is ignored.
 */
package com.example.mookh.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class SpeedataScannerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Two of the actions read the same barcode extra. A missing extra gives null, which
            // the check below treats the same as an empty string.
            val barcode = when (intent.action) {
                "com.speedata.decodewedge" -> 
                    intent.getStringExtra("barcode")
                "com.speedata.scancontext" -> 
                    intent.getStringExtra("data")
                "com.speedata.decodewedge.decode_action" -> 
                    intent.getStringExtra("barcode_string")
                "com.speedata.scanservice" -> 
                    intent.getStringExtra("barcode")
                else -> null
            }

            if (!barcode.isNullOrEmpty()) {
                // The outgoing action is not one of the four matched above. If a forwarded event
                // reaches this receiver, it falls into the else branch and is not sent again.
                val forwardIntent = Intent("com.speedata.showdecodedata").apply {
                    putExtra("data", barcode)
                    putExtra("barcode", barcode)
                }
                context.sendBroadcast(forwardIntent)
            }
        } catch (e: Exception) {
            Log.e("SpeedataScanner", "Error processing scan", e)
        }
    }
}
