/*
 * Keeps the PIN in a hidden numeric field capped at six characters and copies it into six
 * unfocusable boxes after every edit. Taps on a box or on the layout focus the hidden field and
 * open the keyboard, so all typing goes there. After each edit the watcher reports the text
 * through onDigitsChange, unless clearing is set, and through onDigitsComplete whenever the length
 * is six.
 */
package com.prirero.android.activation.emaillogin.success.view.digit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import com.prirero.android.databinding.DigitLayoutBinding
import com.prirero.android.helpers.DeviceHelper

/**
 * Six-digit PIN entry. The digits are typed into one hidden field; the six boxes only show them.
 * The listener hears each edit of the user's (not clearAllDigits), and the PIN once all six
 * digits are there.
 */
class DigitView(private val context: Context, private val listener: DigitViewContract.DigitViewListener) {

    companion object {
        const val DIGITS = 6
    }

    private val binding = DigitLayoutBinding.inflate(LayoutInflater.from(context))
    private val digits: List<EditText> = listOf(binding.digit0, binding.digit1, binding.digit2,
            binding.digit3, binding.digit4, binding.digit5)

    /**
     * True only inside clearAllDigits: setText runs the watcher synchronously, so emptying the
     * field is not reported as a user change.
     */
    private var clearing = false

    val layout: View
        get() = binding.root

    init {
        binding.hiddenDigitText.inputType = InputType.TYPE_CLASS_NUMBER
        binding.hiddenDigitText.filters = arrayOf(InputFilter.LengthFilter(DIGITS))
        binding.hiddenDigitText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                showDigits(editable)
                if (!clearing) {
                    listener.onDigitsChange(editable)
                }
                // Each edit that leaves six characters reports the PIN, so deleting a digit and
                // typing another reports it again.
                if (editable.length == DIGITS) {
                    listener.onDigitsComplete(editable.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // The boxes don't take input themselves: a tap on any of them goes to the hidden field.
        digits.forEach {
            it.isFocusable = false
            it.setOnClickListener { showNumericSoftKeyboard() }
        }
        binding.digitViewLayout.setOnClickListener { showNumericSoftKeyboard() }
    }

    private fun showDigits(text: CharSequence) {
        // Box i shows character i or nothing: the text 42 fills the first two boxes and empties
        // the other four.
        digits.forEachIndexed { index, box -> box.setText(if (index < text.length) text[index].toString() else "") }
    }

    fun clearAllDigits() {
        clearing = true
        binding.hiddenDigitText.setText("")
        clearing = false
    }

    fun clearError() {
        // A null tint restores the boxes' default background tint, which undoes showError.
        digits.forEach { it.backgroundTintList = null }
    }

    fun showError() {
        digits.forEach { it.backgroundTintList = ColorStateList.valueOf(Color.RED) }
    }

    fun showNumericSoftKeyboard() {
        binding.hiddenDigitText.requestFocus()
        DeviceHelper.showKeyboard(context, binding.hiddenDigitText)
    }
}
