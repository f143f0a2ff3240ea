/*
 * Models a piece of text with optional metadata, a start offset and an icon URL, and marks that
 * text in a Spannable as bold, clickable and coloured. applyStyle attaches a LinkedTextSpan that
 * carries an AppScriptInfo action. On a tap, that span builds a parameter map and runs the
 * action's script through the JsEngine executor.
 */
package com.prirero.android.models

import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import com.fasterxml.jackson.annotation.JsonProperty
import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.helpers.Themer
import timber.log.Timber
import java.io.IOException
import java.io.Serializable
import java.util.Arrays
import java.util.Objects

/**
 *
 * @formatter:off
 *
 * Example in plain json
 *
 * "text":"He who do good on earth"
 * "metadata": {
 *      "js_path": "js/sample_script.js"
 * }
 * "index":12
 *
 *
 * @formatter: on
 */
data class LinkedText @JvmOverloads constructor(
    @JsonProperty("text") var label: String = "",
    @JsonProperty("metadata") var metadata: Any?,
    @JsonProperty("index") var startIndex: Int = 0,
    @JsonProperty("icon_url") var iconUrl: String = ""
) : Serializable {

    /**
     * The startIndex parameter shadows the property of the same name. The span covers [startIndex,
     * startIndex + label.length); for example, 12 with label "good" covers 12 to 16. The range
     * must lie inside targetSpannable.
     */
    fun applyStyle(targetSpannable: Spannable, startIndex: Int, action: AppScriptInfo?) {
        val boldSpan = StyleSpan(Typeface.BOLD)
        val linkedTextSpan = LinkedTextSpan(this)
        linkedTextSpan.action = action
        // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its ends
        targetSpannable.setSpan(
            linkedTextSpan,
            startIndex,
            startIndex + label.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The bold span uses the same range as the click span, so the styled text and the tappable
        // area always match.
        targetSpannable.setSpan(
            boldSpan,
            startIndex,
            startIndex + label.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * All four fields are compared through Objects.equals, so a null metadata equals only another
     * null metadata.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as LinkedText
        return startIndex == that.startIndex &&
                Objects.equals(iconUrl, that.iconUrl) &&
                Objects.equals(label, that.label) && Objects.equals(metadata, that.metadata)
    }

    /**
     * Hashes the same four fields that equals compares, which keeps the two consistent.
     */
    override fun hashCode(): Int {
        return Arrays.hashCode(arrayOf<Any?>(startIndex, iconUrl, label, metadata))
    }

    override fun toString(): String {
        return "LinkedText{" +
                "iconUrl='" + iconUrl + '\'' +
                ", label='" + label + '\'' +
                ", metadata=" + metadata +
                ", startIndex=" + startIndex +
                '}'
    }

    /**
     * applyStyle sets action after construction; while action is null, a tap does nothing.
     */
    class LinkedTextSpan(val linkedText: LinkedText) : ClickableSpan() {

        var action: AppScriptInfo? = null

        override fun onClick(view: View) {
            action?.let {
                val jsEngine = JsEngine.getInstance().asExecutor
                try {
                    // Copies the params into a new map so that adding "text" leaves the action's
                    // own map unchanged. When params is null, the context stays empty and the
                    // label is not added.
                    val context = HashMap(action!!.params ?: emptyMap())
                    if (action!!.params != null) context["text"] = linkedText.label
                    // An IOException from loading or running the script is logged and not
                    // rethrown, so the tap fails quietly.
                    jsEngine.runScript(AppScripts.getJsSourceCode(action!!.jsPath), context, action!!.jsPath) { }
                } catch (e: IOException) {
                    Timber.e(e)
                }

            }
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Link text takes the theme's primary colour, and the underline that ClickableSpan
            // draws by default is turned off.
            val color = Themer.getColorPrimary()!!
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    companion object {
        /**
         * A fixed serialVersionUID keeps Java serialization of LinkedText stable.
         */
        private const val serialVersionUID = 5677583653529076755L
    }
}
