package com.elnomex.pacustomerportal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import androidx.core.content.FileProvider
import java.lang.reflect.Proxy

/**
 * What the tests' host, Robolectric, lacks beside the app.
 */
object TestHost {

    /** FileProvider keeps its folders for the life of the process; each Robolectric test has new ones. */
    fun forgetFileProviderFolders() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Stands in for the WebView engine, which Robolectric does not have, in the one call the app
     * makes of it: WebChromeClient.FileChooserParams.parseResult, the picked URI on RESULT_OK.
     */
    fun installWebViewEngine() {
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name != "parseFileChooserResult") throw UnsupportedOperationException(method.name)
            val data = (args[1] as Intent?)?.data
            if (args[0] == Activity.RESULT_OK && data != null) arrayOf<Uri>(data) else null
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name != "getStatics") throw UnsupportedOperationException(method.name)
            statics
        }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }
}
