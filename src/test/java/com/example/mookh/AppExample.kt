/*
 * Launches MainActivity under Robolectric and plays its Dart side through a DartSide bound to the
 * engine's messenger. It subscribes to the scan and button streams, starts both receivers over the
 * method channel, sends one scan and one trigger broadcast, then prints the events collected.
 */
package com.example.mookh

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The start: Android (Robolectric) launches the app, and this plays its Dart side. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine.binaryMessenger)
        val scans = dart.listen("com.example.scanner/events")
        val buttons = dart.listen("com.example.scanner/button_events")
        dart.invoke("startScanning", mapOf("actions" to listOf("com.scanner.broadcast")))
        dart.invoke("startButtonListening")

        activity.sendBroadcast(Intent("com.scanner.broadcast").putExtra("data", "4006381333931"))
        activity.sendBroadcast(Intent("com.scanner.trigger").putExtra("keycode", 139))
        // Broadcasts are delivered as tasks on the main looper, so the lists stay empty until it
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle()

        scans.forEach { println("scan event: $it") }
        buttons.forEach { println("button event: $it") }
    }
}
