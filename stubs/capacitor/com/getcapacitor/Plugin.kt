// Stand-in for Capacitor's Android runtime (see README): the base of a native plugin.
package com.getcapacitor

import android.content.Context
import androidx.activity.ComponentActivity

open class Plugin {
    lateinit var bridge: Bridge
        internal set

    val activity: ComponentActivity
        get() = bridge.activity

    val context: Context
        get() = bridge.activity

    open fun load() {}

    open fun handleOnResume() {}

    open fun handleOnDestroy() {}

    /** Sends an event to the page's listeners. */
    fun notifyListeners(eventName: String, data: JSObject) = bridge.onEvent(eventName, data)
}
