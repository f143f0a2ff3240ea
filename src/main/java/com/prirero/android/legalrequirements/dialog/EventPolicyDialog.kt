/*
 * Reads the requirement list from its arguments and builds the check-box view with itself as the
 * listener. Once the dialog is shown, it caches the positive button. Each tap then recomputes
 * whether every requirement is accepted and enables or disables that button. The listener lives
 * only in a field set by newInstance, not in the arguments bundle.
 */
package com.prirero.android.legalrequirements.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prirero.android.PrireRoActivity
import com.prirero.android.helpers.TrHelper
import com.prirero.android.legalrequirements.PrireRoPolicyCreator
import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

/**
 * Shows an event's policies (argument "legal_requirements") as check boxes. Accept is enabled
 * once every box is checked, and then tells the listener.
 */
class EventPolicyDialog : DialogFragment(), PrireRoPolicyCreator.PrireRoPolicyCheckBoxListener {

    interface PolicyDialogListener {
        fun onAllPoliciesAccepted()
    }

    private var listener: PolicyDialogListener? = null
    /**
     * Defaults to empty, so without arguments all() is true and Accept is enabled at once.
     */
    private var legalRequirements = ArrayList<LegalRequirement>()
    /**
     * Null until the dialog is shown; taps before then change nothing.
     */
    private var acceptButton: Button? = null

    companion object {
        @JvmStatic
        fun newInstance(listener: PolicyDialogListener): EventPolicyDialog =
                EventPolicyDialog().apply { this.listener = listener }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        (arguments?.getSerializable("legal_requirements") as? ArrayList<LegalRequirement>)?.let { legalRequirements = it }
        val trHelper = TrHelper.getInstance()
        val policyView = PrireRoPolicyCreator(requireActivity() as PrireRoActivity, this)
                .createPrireRoPolicyView(legalRequirements)
        val dialog = MaterialAlertDialogBuilder(requireActivity())
                .setTitle(trHelper.findBundled("instantiation.policies.title"))
                .setView(policyView)
                .setPositiveButton(trHelper.findBundled("instantiation.policies.accept")) { _, _ -> listener?.onAllPoliciesAccepted() }
                .setNegativeButton(trHelper.findBundled("general.cancel"), null)
                .create()
        // The button exists only after showing, so it is fetched here and the check runs at once,
        // disabling Accept until every box is ticked.
        dialog.setOnShowListener {
            acceptButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            onPolicyCheckBoxClicked()
        }
        return dialog
    }

    override fun onPolicyCheckBoxClicked() {
        // For example, two policies with one ticked give false and disable Accept.
        acceptButton?.isEnabled = legalRequirements.all { it.accepted }
    }
}
