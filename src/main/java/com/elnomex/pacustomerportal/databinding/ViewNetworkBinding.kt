// Stands in for the class that Android's view binding generates from layout/view_network.xml.
package com.elnomex.pacustomerportal.databinding

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import com.elnomex.pacustomerportal.R

class ViewNetworkBinding(val root: View) {
    val btnHome: Button = ViewCompat.requireViewById(root, R.id.btn_home)
    val btnRefresh: Button = ViewCompat.requireViewById(root, R.id.btn_refresh)
}
