/*
 * Renders an enum navigation document as a scrolling vertical list of row views. setupViews
 * collects the document's headers, followed by the element rows that are not shown in the bottom
 * nav bar. When the banner layout is enabled, it also rewrites the single profile row's render
 * type and adds a matching theme directive. It then gets one view per document from the views
 * cache and replaces the content children with them.
 */
package com.prirero.android.ui.views

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.prirero.android.R
import com.prirero.android.fragments.EnumNavFragment
import com.prirero.android.helpers.Themer
import com.prirero.android.models.SpotManRowNavDoc
import com.prirero.android.models.navdoc.EnumNavDoc
import com.prirero.android.models.navdoc.RenderableNavDoc
import com.prirero.android.utils.ViewsCache

class EnumFragmentView(frg: EnumNavFragment?, navDoc: EnumNavDoc?, root: View?) : NavFragmentView<EnumNavDoc, EnumNavFragment>(frg, navDoc, root) {

    /**
     * Caches the row views built for the docs.
     */
    private val rowViewsCache = ViewsCache()

    private var viewHolder: EnumViewHolder = EnumViewHolder(view)

    init {
        themeViews()
    }

    override fun getViewHolder(): EnumViewHolder {
        return viewHolder
    }

    private fun clearAllViews() {
        viewHolder.content.removeAllViews()
    }

    inner class EnumViewHolder(view: View) : NavFragmentViewHolder(view) {
        val scroll: ScrollView = view.requireViewById(R.id.scroller)
        val content: LinearLayout = view.requireViewById(R.id.content)
    }

    private fun removeElementsPresentInTheBottomBar(enumNavDoc: EnumNavDoc?): List<SpotManRowNavDoc> {
        if (enumNavDoc == null) return emptyList()
        // The unchecked cast assumes every element is a SpotManRowNavDoc. Rows whose isInNavBar is
        // true are dropped, and a null document gives an empty list.
        return (enumNavDoc.elements as List<SpotManRowNavDoc>).filter { !it.isInNavBar }
    }

    // Only a single profile row is converted; none is touched if there are several
    private fun replaceOldProfileRow(rows: List<SpotManRowNavDoc>) {
        rows.singleOrNull {
            it.renderInfo.rowNavRenderType == "profilerow_nav"
        }?.apply {
            renderInfo?.apply {
                // The directives passed to the cache get an entry under this new key from
                // updateNavThemeDirectives, which setupViews calls in the same branch.
                rowNavRenderType = "profile_new_row_nav"
            }
        }
    }

    /**
     * ObjectNode.set changes the node in place, so the shared navThemeDirectives object gains the
     * new key as well. The cast throws if the directives are not an object node.
     */
    private fun updateNavThemeDirectives(navDirectives: JsonNode): JsonNode {
        return (navDirectives as ObjectNode)
            .set("profile_new_row_nav", navDirectives.get("profilerow_nav"))
    }

    override fun reThemeViews() {
        super.reThemeViews()
        // Rebuilds the rows before re-theming, so the freshly added views pick up the current
        // directives.
        setupViews()
        themeViews()
    }

    override fun setupViews() {
        var navDirectives = navThemeDirectives
        val docs: MutableList<RenderableNavDoc> = mutableListOf()
        // Headers go first so they appear above the rows.
        docs.addAll(navDoc!!.headers)

        // Extracts all rows that are not present in the NavBar
        val rows = removeElementsPresentInTheBottomBar(navDoc)

        // Looks for the old profile row and replaces its render type
        if (navDoc!!.isBannerLayoutEnabled) {
            replaceOldProfileRow(rows)
            navDirectives = updateNavThemeDirectives(navDirectives)
        }

        docs.addAll(rows)

        // Views are fetched before the old ones are removed, then added back in the same order as
        // the documents.
        val viewsForDocs = rowViewsCache.getViewsForDocs(docs, navDirectives)
        clearAllViews()
        for (viewgroup in viewsForDocs) {
            viewHolder.content.addView(viewgroup)
        }
    }

    override fun themeViews() {
        super.themeViews()
        Themer.themeScrollView("view", viewHolder.scroll, navThemeDirectives)
    }

}
