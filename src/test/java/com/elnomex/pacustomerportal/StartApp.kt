package com.elnomex.pacustomerportal

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, as Android would and prints what it shows. An example
 * for the README, left out of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(WebViewAct::class.java).setup().get()
        val binding = activity.binding
        fun shown(view: View) = if (view.visibility == View.VISIBLE) "visible" else "hidden"
        println("${activity.getString(R.string.app_name)} started")
        println("URL loaded:   ${shadowOf(binding.webview).lastLoadedUrl}")
        println("web view:     ${shown(binding.webview)}")
        println("progress:     ${shown(binding.progress)}")
        println("network view: ${shown(binding.incNetworkView.root)}")
    }
}
