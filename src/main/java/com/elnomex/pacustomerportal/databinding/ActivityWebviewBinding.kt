// Stands in for the class that Android's view binding generates from layout/activity_webview.xml.
package com.elnomex.pacustomerportal.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.webkit.WebView
import androidx.core.view.ViewCompat
import com.elnomex.pacustomerportal.R

/**
 * Holds the inflated activity_webview root and its three child views, each looked up once so
 * callers read fields instead of calling findViewById.
 */
class ActivityWebviewBinding(
    val root: View,
    val webview: WebView,
    val progress: ProgressBar,
    val incNetworkView: ViewNetworkBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWebviewBinding {
            // Inflates without a parent; the caller is expected to pass root to setContentView.
            val root = inflater.inflate(R.layout.activity_webview, null, false)
            // requireViewById throws when an id is absent from the layout, so a missing view fails
            // here at inflation instead of later as a null.
            return ActivityWebviewBinding(
                root,
                ViewCompat.requireViewById(root, R.id.webview),
                ViewCompat.requireViewById(root, R.id.progress),
                ViewNetworkBinding(ViewCompat.requireViewById(root, R.id.inc_network_view))
            )
        }
    }
}
