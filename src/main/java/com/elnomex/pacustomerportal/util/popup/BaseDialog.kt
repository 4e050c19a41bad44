/*
 * Base class for the app's popups. The constructor inflates the subclass layout into a title-less
 * window with a transparent background and binds the title, close, description, cancel and OK
 * views by fixed ids. Close and cancel set isUserCanceled to true and OK sets it to false, and
 * each then calls dismiss(). One dismiss listener passes that flag to whichever callbacks are
 * registered. The setters return the dialog so they can be chained before show().
 */
package com.elnomex.pacustomerportal.util.popup

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.elnomex.pacustomerportal.R
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer

abstract class BaseDialog(context: Context) : AppCompatDialog(context) {

    /**
     * Kept alongside the view text so subclasses can read the values back.
     */
    protected var message: String? = null

    protected var title: String? = null

    private var biConsumer: BiConsumer<Boolean, String>? = null
    private var consumer: Consumer<Boolean>? = null
    private var isCancelableOnTouchDecorView = false

    /**
     * Stays true unless OK was pressed, so any dismissal other than OK reports a cancel. It is set
     * back to true after each dismissal.
     */
    private var isUserCanceled = true
    private var resultString = ""

    /**
     * Called from the base constructor before any subclass property initializer has run, so the
     * returned id must not depend on subclass fields.
     */
    abstract fun getLayoutRsId(): Int
    /**
     * Runs last in the base constructor, after the views are bound and the listeners are set.
     * Subclass properties are still uninitialized at that point.
     */
    abstract fun onPostInit()

    private val logTag = "TLOG"

    protected var tvTitle: TextView? = null
    protected var ivClose: ImageView? = null
    protected var tvDesc: TextView? = null
    protected var btnCancel: TextView? = null
    protected var btnOk: TextView? = null

    init {
        // Must come before setContentView, because Android rejects window feature requests after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window?.setBackgroundDrawableResource(R.drawable.transparent)

        setContentView(getLayoutRsId())

        // A lookup returns null when the layout lacks that id. Every later use goes through ?., so
        // a missing view is skipped.
        tvTitle = findViewById(R.id.tv_title)

        ivClose = findViewById(R.id.iv_close)
        ivClose?.setOnClickListener {
            isUserCanceled = true
            dismiss()
        }

        tvDesc = findViewById(R.id.tv_desc)
        tvDesc?.movementMethod = ScrollingMovementMethod()

        btnCancel = findViewById(R.id.btn_cancel)
        btnCancel?.setOnClickListener {
            isUserCanceled = true
            dismiss()
        }

        btnOk = findViewById(R.id.btn_ok)
        btnOk?.setOnClickListener {
            isUserCanceled = false
            dismiss()
        }

        //공통기능
        setOnDismissListener {
            // Both callbacks fire if both were set. True means the dialog ended some way other
            // than OK, for example through close or cancel.
            consumer?.accept(isUserCanceled)
            biConsumer?.accept(isUserCanceled, resultString)
            // A dialog shown again reports a cancel unless OK is pressed again.
            isUserCanceled = true
        }
        onPostInit()
    }

    fun setTitleText(title: String?): BaseDialog {
        this.title = title
        tvTitle?.text = title
        return this
    }

    fun setMessageText(message: String?): BaseDialog {
        this.message = message
        tvDesc?.text = message
        return this
    }

    fun setOkText(text: String?): BaseDialog {
        btnOk?.text = text
        return this
    }

    fun setCancelText(text: String?): BaseDialog {
        // Null or empty text sets the cancel button to GONE, so it takes no space instead of
        // showing as a blank button.
        if (text.isNullOrEmpty()) {

            btnCancel?.hide()
        }
        else {
            btnCancel?.text = text
        }
        return this
    }

    fun setCancelableOnTouchBlank(cancelable: Boolean): BaseDialog {
        isCancelableOnTouchDecorView = cancelable
        // With false, the back key and outside touches no longer dismiss the dialog, so it ends
        // only through its views or an explicit dismiss().
        setCancelable(cancelable)
        return this
    }

    fun setCallback(consumer: Consumer<Boolean>?): BaseDialog {
        Log.d(logTag, if(isUserCanceled) "RESULT_CANCEL" else "RESULT_OK")
        this.consumer = consumer
        return this
    }

    fun setCallbackWithResult(biconsumer: BiConsumer<Boolean, String>?): BaseDialog {
        Log.d(logTag, if(isUserCanceled) "RESULT_CANCEL" else "RESULT_OK")
        this.biConsumer = biconsumer
        return this
    }
}
