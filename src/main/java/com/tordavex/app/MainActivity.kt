package com.tordavex.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.tordavex.app.health.TordaVexHealthPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(TordaVexHealthPlugin::class.java)
        registerPlugin(TordaVexFilesPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
