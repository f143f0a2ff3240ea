/*
 * An EditText whose input connection is wrapped so that each delete key-down sent through the
 * input method reaches an optional listener before normal handling. onCreateInputConnection wraps
 * whatever connection the superclass creates and hands the wrapper the listener captured at
 * construction. Only the constructor that takes a listener wires one up.
 */
package com.prirero.android.notes.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

/**
 * Constructors taking an attribute set create the view without a delete listener.
 */
class NotesEditText : AppCompatEditText {
    /**
     * The attributes and style are applied; no delete listener is set, so XML-inflated instances
     * never report delete presses.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.deleteSoftKeyListener = null
    }
    /**
     * Like the two-argument attribute constructor, this leaves the listener null.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.deleteSoftKeyListener = null
    }
    constructor(context: Context, deleteSoftKeyListener: DeleteSoftKeyListener?) : super(context) {
        this.deleteSoftKeyListener = deleteSoftKeyListener
    }

    /**
     * A val set once in every constructor, then shared with each input connection this view
     * creates.
     */
    private val deleteSoftKeyListener: DeleteSoftKeyListener?

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        // When the superclass creates no connection, null is returned and no wrapper exists; the
        // wrapper is built with mutable set to true.
        return super.onCreateInputConnection(outAttrs)?.let { NotesEditTextInputConnection(it, true, deleteSoftKeyListener) }
    }

    private class NotesEditTextInputConnection(inputConnectionTarget: InputConnection, mutable: Boolean, val deleteSoftKeyListener: DeleteSoftKeyListener?)
        : InputConnectionWrapper(inputConnectionTarget, mutable) {
        override fun sendKeyEvent(event: KeyEvent?): Boolean {
            // Only the key-down half of a delete press notifies, so one press reports once; the
            // event is still forwarded, so the text is deleted as usual.
            if (event?.action == KeyEvent.ACTION_DOWN && event?.keyCode == KeyEvent.KEYCODE_DEL) {
                deleteSoftKeyListener?.onEmptyEditTextDeletePressed()
            }
            return super.sendKeyEvent(event)
        }
    }
}
