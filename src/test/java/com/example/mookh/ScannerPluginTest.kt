/*
 * Drives MainActivity's scanner plugin under Robolectric through a DartSide bound to the engine's
 * messenger, checking what method-channel calls and broadcasts produce on the scan and button
 * streams and in the log. Each test gets a fresh activity from start(), subscribes with listen,
 * starts receivers with invoke, then sends intents through send, which idles the main looper so
 * delivery is done before any assertion. The event lists are live, since DartSide appends to them
 * as events arrive, so a test can clear or recheck them after stopping a receiver. Destroying the
 * controller detaches the plugin, which clears the channel handlers.
 */
package com.example.mookh

import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The method channel that invoke calls; the next two are the plugin's event channels for scans and
 * button presses.
 */
private const val CHANNEL = "com.example.scanner/channel"
private const val SCANS = "com.example.scanner/events"
private const val BUTTONS = "com.example.scanner/button_events"

@RunWith(RobolectricTestRunner::class)
class ScannerPluginTest {
    /**
     * Kept as the controller, not just the activity, so activityEndDetachesThePlugin can destroy
     * it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartSide

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartSide(controller.get().flutterEngine.binaryMessenger)
    }

    /**
     * Idling the main looper runs every receiver the broadcast reaches before send returns.
     */
    private fun send(intent: Intent) {
        controller.get().applicationContext.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Listens on both event channels, with the scan and button receivers started; gives their events. */
    private fun listenToScansAndButtons(): List<Any?> {
        val events = dart.listen(SCANS)
        // Both streams fill one list, so events from either keep their arrival order.
        dart.listen(BUTTONS, events)
        dart.invoke("startScanning", mapOf("actions" to listOf("com.test.scan")))
        dart.invoke("startButtonListening")
        return events
    }

    @Test
    fun startGivesHandlersForTheThreeChannels() {
        val messenger = controller.get().flutterEngine.binaryMessenger
        // The channel name is passed as the assertion message, so a failure names the missing
        // handler.
        listOf(CHANNEL, SCANS, BUTTONS).forEach { assertNotNull(it, messenger.handler(it)) }
    }

    @Test
    fun scanStreamSendsDataUntilStopped() {
        val scans = dart.listen(SCANS)
        assertEquals("success", dart.invoke("startScanning", mapOf("actions" to listOf("com.test.scan"))))

        // Expected outcome traced: "data" alone gives {data=123}, with both extras the barcode
        // value "456" is sent as data, and "barcode" alone adds nothing.
        send(Intent("com.test.scan").putExtra("data", "123"))
        send(Intent("com.test.scan").putExtra("data", "123").putExtra("barcode", "456"))
        send(Intent("com.test.scan").putExtra("barcode", "789"))
        assertEquals(listOf(mapOf("data" to "123"), mapOf("data" to "456")), scans)

        dart.invoke("stopScanning")
        send(Intent("com.test.scan").putExtra("data", "123"))
        // After stopScanning the list keeps its two events and gains none.
        assertEquals(2, scans.size)
    }

    @Test
    fun buttonStreamSendsPressesUntilStopped() {
        val buttons = dart.listen(BUTTONS)
        assertEquals("success", dart.invoke("startButtonListening"))

        send(Intent("com.honeywell.aidc.action.TRIGGER").putExtra("keycode", 139).putExtra("side", "left"))
        send(Intent("com.honeywell.aidc.action.SCAN_BUTTON"))
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)
        send(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))
        // Only events the plugin's own receiver sends are kept; the manifest's receiver may add
        // others to the same stream.
        val direct = buttons.map { it as Map<*, *> }.filter { it["source"] == "direct" }
        assertEquals(3, direct.size)
        assertEquals("com.honeywell.aidc.action.TRIGGER", direct[0]["action"])
        assertTrue(direct[0]["timestamp"] is Long)
        assertEquals(139, direct[0]["keycode"])
        // Extras come as a name-to-value map; the KeyEvent below is given as its toString.
        assertEquals(mapOf("keycode" to 139, "side" to "left"), direct[0]["extras"])
        // The SCAN_BUTTON intent carries no keycode, so the map holds null there.
        assertNull(direct[1]["keycode"])
        assertEquals(mapOf(Intent.EXTRA_KEY_EVENT to key.toString()), direct[2]["extras"])

        dart.invoke("stopButtonListening")
        // Cleared so that only events after stopButtonListening could show up.
        buttons.clear()
        send(Intent("com.honeywell.aidc.action.TRIGGER"))
        assertEquals(emptyList<Any?>(), buttons)
    }

    @Test
    fun universalMonitoringLogsBroadcastsUntilStopped() {
        ShadowLog.clear()
        assertEquals("success", dart.invoke("startUniversalMonitoring"))
        send(Intent("android.intent.action.SCREEN_ON").putExtra("level", 7))
        send(Intent("com.zebra.scanner.action.BARCODE_SCANNED"))
        val logs = ShadowLog.getLogsForTag("UniversalReceiver")
        assertTrue(logs.any { it.msg == "Action: android.intent.action.SCREEN_ON" })
        // Each extra is logged as name, value and its boxed type name.
        assertTrue(logs.any { it.msg == "Extra - level: 7 (Integer)" })
        val warnings = logs.filter { it.type == Log.WARN }.map { it.msg }
        // Only the Zebra action gets a WARN line; SCREEN_ON is logged but not flagged.
        assertEquals(listOf("*** POTENTIAL BUTTON/SCAN EVENT DETECTED: com.zebra.scanner.action.BARCODE_SCANNED ***"), warnings)

        dart.invoke("stopUniversalMonitoring")
        ShadowLog.clear()
        send(Intent("android.intent.action.SCREEN_ON"))
        assertEquals(emptyList<Any?>(), ShadowLog.getLogsForTag("UniversalReceiver"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", dart.invoke("scanTwice"))
    }

    @Test
    fun cancellingScansStopsScanReceiverAndButtonsNobodyListensTo() {
        // Cancelling the scan stream stops scan delivery, yet the trigger still yields one event
        // each from the plugin's receiver and the manifest's.
        val events = listenToScansAndButtons()
        dart.cancel(SCANS)
        send(Intent("com.test.scan").putExtra("data", "123"))
        send(Intent("com.scanner.trigger"))
        assertEquals(listOf("direct", "ButtonEventReceiver"), events.map { (it as Map<*, *>)["source"] })

        dart.cancel(BUTTONS)
        // Per the test's name, cancelling scans must also stop button receiving once nobody
        // listens on the button stream, so no ScannerPlugin log appears.
        dart.listen(SCANS)
        dart.cancel(SCANS)
        ShadowLog.clear()
        send(Intent("com.scanner.trigger"))
        assertEquals(emptyList<Any?>(), ShadowLog.getLogsForTag("ScannerPlugin"))
    }

    @Test
    fun activityEndDetachesThePlugin() {
        val events = listenToScansAndButtons()
        dart.invoke("startUniversalMonitoring")
        val messenger = controller.get().flutterEngine.binaryMessenger
        controller.destroy()

        // A null handler for all three channels means the plugin cleared each on detach.
        listOf(CHANNEL, SCANS, BUTTONS).forEach { assertNull(it, messenger.handler(it)) }
        ShadowLog.clear()
        send(Intent("com.test.scan").putExtra("data", "123"))
        send(Intent("com.scanner.trigger"))
        // The generic scan action checks that the universal monitor stopped too.
        send(Intent("com.scanner.broadcast"))
        // The list subscribed before destroy must get nothing afterwards.
        assertEquals(emptyList<Any?>(), events)
        assertEquals(emptyList<Any?>(), ShadowLog.getLogsForTag("UniversalReceiver"))
    }

    // The manifest's receivers feed the same streams

    @Test
    fun buttonEventReceiverForwardsHardwareButtons() {
        val buttons = dart.listen(BUTTONS)
        dart.invoke("startButtonListening")
        send(Intent("android.intent.action.CAMERA_BUTTON").putExtra("keycode", 27))

        // single fails unless exactly one forwarded event exists.
        val forwarded = buttons.map { it as Map<*, *> }.single { it["source"] == "ButtonEventReceiver" }
        assertEquals("com.example.scanner.button_event", forwarded["action"])
        assertEquals("android.intent.action.CAMERA_BUTTON", forwarded["original_action"])
        assertEquals(27, forwarded["keycode"])
    }

    @Test
    fun vendorScannersFeedTheScanStream() {
        val scans = dart.listen(SCANS)
        val rebroadcasts = listOf("com.scanner.broadcast", "nlscan.action.SCANNER_RESULT", "com.speedata.showdecodedata")
        dart.invoke("startScanning", mapOf("actions" to rebroadcasts))

        // The generic action itself comes once: a receiver that resent it would hear it again, without end
        controller.get().applicationContext.sendBroadcast(Intent("com.scanner.broadcast").putExtra("data", "g0"))
        // Ten single tasks bound the wait where idle() would never return on a rebroadcast loop.
        repeat(10) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals(listOf(mapOf("data" to "g0")), scans)

        send(Intent("com.android.scanner.service_action.scan_result").putExtra("scan_data", "g1"))
        send(Intent("com.android.scanservice.scanresult").putExtra("value", "g2"))
        // An nlscan result is forwarded only with SCAN_STATE 0; "n2" with state 1 is dropped from
        // the expected list.
        send(Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "n1").putExtra("SCAN_STATE", 0))
        send(Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "n2").putExtra("SCAN_STATE", 1))
        send(Intent("com.speedata.decodewedge").putExtra("barcode", "s1"))
        send(Intent("com.speedata.scancontext").putExtra("data", "s2"))
        send(Intent("com.speedata.decodewedge.decode_action").putExtra("barcode_string", "s3"))
        send(Intent("com.speedata.scanservice").putExtra("barcode", "s4"))

        // Each vendor's own extra name (scan_data, value, SCAN_BARCODE1, barcode_string and so on)
        // arrives under the single key "data".
        assertEquals(listOf("g0", "g1", "g2", "n1", "s1", "s2", "s3", "s4").map { mapOf("data" to it) }, scans)
    }
}
