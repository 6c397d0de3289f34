// Stand-in for Capacitor's Android runtime (see README): the activity that hosts the bridge.
package com.getcapacitor

import android.os.Bundle
import androidx.activity.ComponentActivity

open class BridgeActivity : ComponentActivity() {
    private val initialPlugins = mutableListOf<Class<out Plugin>>()
    lateinit var bridge: Bridge
        private set

    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins += plugin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Capacitor's activity, this stub sets up no content view or WebView.
        bridge = Bridge(this, initialPlugins)
    }

    override fun onResume() {
        super.onResume()
        bridge.onResume()
    }

    override fun onDestroy() {
        bridge.onDestroy()
        super.onDestroy()
    }
}
