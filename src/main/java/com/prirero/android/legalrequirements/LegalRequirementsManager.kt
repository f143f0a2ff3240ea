package com.prirero.android.legalrequirements

import android.content.Context

import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

/**
 * Loads the policies to accept before an activation: those of an event (by brand and the first
 * three characters of its code) and those of the app (by brand).
 */
interface LegalRequirementsManager {

    interface LoadLegalRequirementsCallback {
        fun onDownloadFailed(t: Throwable)
        fun onDownloadMissing()
        fun onDownloadSuccess(legalRequirements: ArrayList<LegalRequirement>)
    }

    fun getLegalRequirementsForBrandAndShortCode(brand: String, shortCode: String, callback: LoadLegalRequirementsCallback, tag: String)

    fun getLegalRequirementsForBrand(brand: String, callback: LoadLegalRequirementsCallback, tag: String)

    fun getStoredEventListLegalDocumentLink(context: Context): String?
}
