/*
 * Both public lookups build a path and pass it to load, which parses the reply and sends it to
 * exactly one of the three callback methods. On a non-empty result it first saves the link of the
 * first requirement marked eventListDocument into private preferences.
 * getStoredEventListLegalDocumentLink later reads that link back from the same file and key.
 * loadAppPolicies wraps the brand lookup for callers that only want a non-empty list.
 */
package com.prirero.android.legalrequirements

import android.content.Context

import com.fasterxml.jackson.databind.JsonNode
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.data.SignInApi
import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

import timber.log.Timber

/**
 * Policies come from the sign-in service: GET legal-requirements/{brand}[/{shortCode}] replies
 * with a list of LegalRequirement; an empty list or 404 means there is none. The app's policy
 * marked eventListDocument is kept, so the event list can offer it from its menu.
 */
object LegalRequirementsManagerImpl : LegalRequirementsManager {

    /**
     * The preferences file and key shared by storeEventListLegalDocumentLink, which writes, and
     * getStoredEventListLegalDocumentLink, which reads, so both must use the same names.
     */
    private const val PREFS = "legal_requirements"
    private const val EVENT_LIST_LINK = "event_list_legal_document_link"

    override fun getLegalRequirementsForBrandAndShortCode(brand: String, shortCode: String,
                                                          callback: LegalRequirementsManager.LoadLegalRequirementsCallback, tag: String) {
        // For example, brand "x" and short code "ABC" give the path legal-requirements/x/ABC.
        load("legal-requirements/$brand/$shortCode", callback, tag)
    }

    override fun getLegalRequirementsForBrand(brand: String, callback: LegalRequirementsManager.LoadLegalRequirementsCallback, tag: String) {
        load("legal-requirements/$brand", callback, tag)
    }

    /**
     * The app brand's policies for a sign-in page: [onLoaded] gets them when there are some; a
     * failed download is logged.
     */
    fun loadAppPolicies(tag: String, onLoaded: (ArrayList<LegalRequirement>) -> Unit) {
        getLegalRequirementsForBrand(PrireRoApplication.getInstance().appBranding, object : LegalRequirementsManager.LoadLegalRequirementsCallback {
            // Only failures are logged, and a missing list does nothing, so onLoaded is reached
            // only with a non-empty list.
            override fun onDownloadFailed(t: Throwable) = Timber.w(t)

            override fun onDownloadMissing() {}

            override fun onDownloadSuccess(legalRequirements: ArrayList<LegalRequirement>) = onLoaded(legalRequirements)
        }, tag)
    }

    override fun getStoredEventListLegalDocumentLink(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EVENT_LIST_LINK, null)

    private fun load(path: String, callback: LegalRequirementsManager.LoadLegalRequirementsCallback, tag: String) {
        SignInApi.get(path, tag = tag).subscribe({ json ->
            val requirements = parse(json)
            // An empty array counts as missing, not success. So does a reply that is not an array,
            // since parse then returns an empty list.
            if (requirements.isEmpty()) {
                callback.onDownloadMissing()
            } else {
                // The link is stored before the callback, so code reacting to success already
                // finds it in preferences.
                storeEventListLegalDocumentLink(requirements)
                callback.onDownloadSuccess(requirements)
            }
        }, { error ->
            if (error is SignInApi.SignInException && error.code == 404) {
                // A 404 is reported the same way as an empty list. Every other error, including
                // other HTTP codes, goes to onDownloadFailed.
                callback.onDownloadMissing()
            } else {
                callback.onDownloadFailed(error)
            }
        })
    }

    private fun parse(json: JsonNode): ArrayList<LegalRequirement> {
        val list = ArrayList<LegalRequirement>()
        if (json.isArray) {
            // Elements are mapped one by one with SignInApi's mapper, keeping the server order in
            // which the policy rows are later shown.
            json.forEach { list.add(SignInApi.mapper.treeToValue(it, LegalRequirement::class.java)) }
        }
        return list
    }

    private fun storeEventListLegalDocumentLink(requirements: List<LegalRequirement>) {
        // When no requirement has eventListDocument set, this returns early, so a link stored
        // earlier is kept rather than cleared.
        val link = requirements.firstOrNull { it.eventListDocument }?.link ?: return
        PrireRoApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(EVENT_LIST_LINK, link).apply()
    }
}
