/*
 * Turns a requirement list into one vertical container of rows and keeps no state of its own. The
 * requirement objects hold the accepted flags, so a caller reads acceptance from the same list it
 * passed in. The listener is called only after the flag changes, which lets a caller such as a
 * dialog re-check the whole list. Tapping a label opens that requirement's link with a view intent
 * instead of toggling the box.
 */
package com.prirero.android.legalrequirements

import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.prirero.android.PrireRoActivity
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.utils.ScreenUtils

import java.util.ArrayList

import timber.log.Timber

/**
 * Builds the policy check boxes: one row per requirement, a check box and its label, which opens
 * the policy's text. Each tap stores the choice in the requirement and tells the listener.
 */
class PrireRoPolicyCreator(private val activity: PrireRoActivity, private val listener: PrireRoPolicyCheckBoxListener) {

    interface PrireRoPolicyCheckBoxListener {
        fun onPolicyCheckBoxClicked()
    }

    fun createPrireRoPolicyView(legalRequirements: ArrayList<LegalRequirement>): View {
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        // The 30 dp side margin is converted to pixels once and shared by every row; each row also
        // gets a 5 dp top margin.
        val margin = ScreenUtils.pxFromDp(activity, 30)
        legalRequirements.forEach { requirement ->
            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(margin, ScreenUtils.pxFromDp(activity, 5), margin, 0)
            row.layoutParams = params

            val checkBox = CheckBox(activity)
            // Starts from the stored choice, so rebuilding the view for the same list keeps
            // earlier ticks.
            checkBox.isChecked = requirement.accepted
            checkBox.contentDescription = requirement.linkLabel
            checkBox.setOnClickListener {
                // By the time the click listener runs, the check box has already toggled itself.
                // The flag is written before notifying, so the listener sees the new value.
                requirement.accepted = checkBox.isChecked
                listener.onPolicyCheckBoxClicked()
            }
            row.addView(checkBox)

            val label = TextView(activity)
            // A null label shows as empty text; the span then covers length 0.
            val text = SpannableString(requirement.linkLabel ?: "")
            text.setSpan(UnderlineSpan(), 0, text.length, 0)
            label.text = text
            label.setOnClickListener { openPolicyLink(requirement) }
            row.addView(label)

            container.addView(row)
        }
        return container
    }

    fun openPolicyLink(legalRequirement: LegalRequirement) {
        try {
            // If no activity can be started for the link, the failure is logged and the raw link
            // is shown in a toast instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(legalRequirement.link)))
        } catch (e: Exception) {
            Timber.w(e)
            Toast.makeText(activity, legalRequirement.link, Toast.LENGTH_SHORT).show()
        }
    }
}
