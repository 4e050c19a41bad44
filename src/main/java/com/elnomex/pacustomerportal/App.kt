/*
 * Stores the application context in a static field for process-wide reads and attaches Android's
 * log adapter to Logger when the app starts.
 */
package com.elnomex.pacustomerportal

import android.app.Application
import android.content.Context
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class App : Application() {

    companion object {
        // The application context, read by DeviceUtils.
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}
