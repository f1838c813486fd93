/*
 * Starts the Flutter screen and adds ScannerPlugin to its engine, so Dart code can reach the
 * scanner channels.
 */
package com.example.mookh

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Register the scanner plugin
        flutterEngine.plugins.add(ScannerPlugin())
    }
}
