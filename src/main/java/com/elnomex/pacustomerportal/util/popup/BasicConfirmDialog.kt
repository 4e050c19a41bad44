/*
 * Concrete confirm dialog that only supplies its layout resource. All of its behaviour comes from
 * the base dialog.
 */
package com.elnomex.pacustomerportal.util.popup

import android.content.Context
import com.elnomex.pacustomerportal.R

class BasicConfirmDialog(context: Context) : BaseDialog(context) {

    val logTag = "BasicConfirmDialog"

    override fun getLayoutRsId(): Int {
        return R.layout.dialog_confrim2
    }

    override fun onPostInit() {

    }


}
