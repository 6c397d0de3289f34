// Stand-in for Capacitor's Android runtime (see README): one call from the page, ended by
// resolve or reject.
package com.getcapacitor

class PluginCall(
    private val data: JSObject,
    private val onResolve: (JSObject) -> Unit,
    private val onReject: (String) -> Unit,
) {
    fun getString(name: String): String? = data.opt(name) as? String

    fun getInt(name: String): Int? = data.opt(name) as? Int

    fun getBoolean(name: String): Boolean? = data.opt(name) as? Boolean

    fun resolve(result: JSObject) = onResolve(result)

    fun reject(message: String) = onReject(message)
}
