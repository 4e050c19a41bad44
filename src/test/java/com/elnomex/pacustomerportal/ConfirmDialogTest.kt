/*
 * Robolectric tests of the confirm dialog that WebViewAct shows. They check its title, description
 * and button texts, check that the Back key and outside touches do not dismiss it, and check which
 * control reports a cancel to the callback. Every click is followed by idling the main looper, so
 * posted dismiss and callback work has finished before the asserts run.
 */
package com.elnomex.pacustomerportal

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elnomex.pacustomerportal.util.popup.BaseDialog
import com.elnomex.pacustomerportal.util.popup.BasicConfirmDialog
import com.elnomex.pacustomerportal.util.popup.showConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConfirmDialogTest {

    private lateinit var activity: WebViewAct

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(WebViewAct::class.java).setup().get()
    }

    /**
     * Uses a non-null lookup so that a missing id fails the test at the lookup itself.
     */
    private fun BaseDialog.text(id: Int) = findViewById<TextView>(id)!!

    /**
     * Opens a fresh dialog, clicks the view with the given id and returns the canceled flag the
     * callback received; null means the callback never ran. Whichever control is clicked, the
     * dialog must be closed afterward.
     */
    private fun clicked(id: Int): Boolean? {
        var canceled: Boolean? = null
        activity.showConfirmDialog("Delete order", "Delete this order?") { canceled = it }
        val dialog = ShadowDialog.getLatestDialog() as BaseDialog
        dialog.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        return canceled
    }

    @Test
    fun confirmDialogShowsItsTextsAndStaysUntilAButton() {
        activity.showConfirmDialog("Delete order", "Delete this order?") {}
        val dialog = ShadowDialog.getLatestDialog() as BaseDialog
        assertEquals("Delete order", dialog.text(R.id.tv_title).text.toString())
        assertEquals("Delete this order?", dialog.text(R.id.tv_desc).text.toString())
        assertEquals("Confirm", dialog.text(R.id.btn_ok).text.toString())
        assertEquals("Cancel", dialog.text(R.id.btn_cancel).text.toString())
        assertEquals(View.VISIBLE, dialog.text(R.id.btn_cancel).visibility)

        // Back is swallowed: after the looper runs, the dialog is still showing.
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)
    }

    @Test
    fun onlyConfirmReportsNotCanceled() {
        // Only Confirm reports false; both Cancel and the close icon report true.
        assertEquals(false, clicked(R.id.btn_ok))
        assertEquals(true, clicked(R.id.btn_cancel))
        assertEquals(true, clicked(R.id.iv_close))
    }

    @Test
    fun callbackWithResultGetsTheSameFlag() {
        var got: Pair<Boolean, String>? = null
        // setCallbackWithResult receives the same canceled flag plus a result string, which is
        // empty for a plain confirm.
        val dialog = BasicConfirmDialog(activity).setCallbackWithResult { canceled, result -> got = canceled to result }
        dialog.show()
        dialog.text(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false to "", got)
    }
}
