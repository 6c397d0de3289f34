// Stand-in for Capacitor's Android runtime (see README): creates the registered plugins and
// dispatches the page's calls to them by plugin name and method name.
package com.getcapacitor

import androidx.activity.ComponentActivity
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.reflect.InvocationTargetException

class Bridge(val activity: ComponentActivity, pluginClasses: List<Class<out Plugin>>) {
    /** The page's side: receives every event that a plugin sends. */
    var onEvent: (eventName: String, data: JSObject) -> Unit = { _, _ -> }

    private val plugins: Map<String, Plugin> = pluginClasses.associate { cls ->
        val plugin = cls.getDeclaredConstructor().newInstance()
        plugin.bridge = this
        cls.getAnnotation(CapacitorPlugin::class.java).name to plugin
    }

    init {
        plugins.values.forEach { it.load() }
    }

    fun call(pluginName: String, methodName: String, data: JSObject, call: PluginCall) {
        val plugin = plugins[pluginName] ?: return call.reject("\"$pluginName\" plugin is not implemented on android")
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: return call.reject("\"$pluginName.$methodName()\" is not implemented on android")
        try {
            method.invoke(plugin, call)
        } catch (e: InvocationTargetException) {
            call.reject(e.targetException.message ?: e.targetException.toString())
        }
    }

    fun onResume() = plugins.values.forEach { it.handleOnResume() }

    fun onDestroy() = plugins.values.forEach { it.handleOnDestroy() }
}
