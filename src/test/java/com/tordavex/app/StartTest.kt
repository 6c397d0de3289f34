package com.tordavex.app

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.tordavex.stubs.AndroidKeyStoreStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun starts() {
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("pkg=" + activity.packageName + " label=" + activity.getString(R.string.app_name))
        activity.bridge.call("TordaVexHealth", "isAvailable", JSObject(), PluginCall(JSObject(), { println("ok $it") }, { println("err $it") }))
        activity.bridge.call("TordaVexHealth", "setCredentials", JSObject("{\"key\":\"abc\"}"), PluginCall(JSObject("{\"key\":\"abc\"}"), { println("ok $it") }, { println("err $it") }))
        Thread.sleep(2000)
    }
}
