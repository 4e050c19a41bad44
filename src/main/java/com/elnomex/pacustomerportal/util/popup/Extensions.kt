/*
 * Shortcuts that build and show a confirm dialog from any Context, plus View visibility helpers.
 * Both dialog helpers disable back-key and outside dismissal and forward the base dialog's flag to
 * onClicked. So onClicked(false) means OK was pressed, and onClicked(true) means cancel or close.
 */
package com.elnomex.pacustomerportal.util.popup

import android.content.Context
import android.view.View
import com.elnomex.pacustomerportal.R

/**
 * The final show() is Dialog's member, not the View extension below, so the function returns Unit.
 */
fun Context.showConfirmDialog(title: String, msg: String, onClicked: (Boolean) -> Unit) =
    BasicConfirmDialog(this)
        .setTitleText(title)
        .setMessageText(msg)
        .setCancelableOnTouchBlank(false)
        .setOkText(getString(R.string.common_button_confirm))
        .setCancelText(getString(R.string.common_button_cancel))
        .setCallback { onClicked.invoke(it) }
        .show()

/**
 * The empty cancel text hides the cancel button, so only OK and the close icon, if the layout has
 * one, can end the dialog.
 */
fun Context.showRootingCloseConfrimPopup(title: String, msg: String, onClicked: (Boolean) -> Unit) =
    BasicConfirmDialog(this)
        .setTitleText(title)
        .setMessageText(msg)
        .setCancelableOnTouchBlank(false)
        .setOkText(getString(R.string.common_button_confirm))
        .setCancelText("")
        .setCallback { onClicked.invoke(it) }
        .show()

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hide() {
    this.visibility = View.GONE
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}
