// Stand-in for Capacitor's Android runtime (see README): marks a method the page may call.
package com.getcapacitor

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
