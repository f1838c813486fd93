// Stand-in for the Flutter engine's embedding, which no registry serves: attaches each added
// plugin to the engine and detaches them all when the engine goes.
package io.flutter.embedding.engine.plugins

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val attached = mutableListOf<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        attached.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        attached.forEach { it.onDetachedFromEngine(binding) }
        attached.clear()
    }
}
