// Stand-in for Capacitor's Android runtime (see README): names a plugin for the bridge.
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
