/*
 * Keeps inflated row views keyed by nav doc id, so repeated calls for the same docs give back the
 * same View objects, bound again with fresh content. getViewsForDocs inflates any missing row and
 * binds it at once with only the global render values. If the doc has a source loader, the row is
 * bound again with the first loaded row when that row arrives. bind renders the title, subtitle
 * and image templates, themes the row from the directives section for its render type, and sets or
 * clears a click handler that runs the doc's nav events with the same values.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.FilterableListRecyclerAdapter;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one row view per row nav doc and keeps it, so a rebuilt screen reuses the views. A row
 * renders its templates with the first row of its own data source (or with no values), is themed
 * by its row type, and runs its nav events when tapped.
 */
public class ViewsCache {

    private final Map<String, View> views = new HashMap<>();

    public List<View> getViewsForDocs(List<RenderableNavDoc> docs, JsonNode directives) {
        List<View> result = new ArrayList<>();
        for (RenderableNavDoc doc : docs) {
            // A doc without an id is keyed by its identity hash, so its row is reused only when
            // the same doc object is passed again.
            String key = doc.getId() != null ? doc.getId() : String.valueOf(System.identityHashCode(doc));
            View view = views.get(key);
            if (view == null) {
                // The current activity is used when there is one so that its theme applies to the
                // inflated row; otherwise the application context is used.
                Context context = PrireRoApplication.getInstance().getCurrentActivity() != null
                        ? PrireRoApplication.getInstance().getCurrentActivity() : PrireRoApplication.getInstance();
                // Inflating with a null root drops the layout params from the XML, which is why
                // they are set on the next line.
                view = LayoutInflater.from(context).inflate(R.layout.row_list_item, null, false);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                views.put(key, view);
            }
            // The first bind uses only the global mappings, so the row shows at once, before its
            // source has loaded.
            bind(view, doc, new RenderValues(), directives);
            if (doc.getSourceLoader() != null) {
                final View rowView = view;
                // The loader answers later; only the first row is used, and an empty result keeps
                // the first binding.
                doc.getSourceLoader().loadSource(rows -> {
                    if (!rows.isEmpty()) {
                        bind(rowView, doc, new RenderValues(rows.get(0)), directives);
                    }
                });
            }
            result.add(view);
        }
        return result;
    }

    private static String render(String template, RenderValues values) {
        return template == null ? null : MustacheHelper.execute(template, values);
    }

    private void bind(View view, RenderableNavDoc doc, RenderValues values, JsonNode directives) {
        // Without render info an empty one is used, so the title falls back to doc.getTitle(), and
        // the null subtitle and image templates render as null.
        RenderableNavDoc.RenderInfo renderInfo = doc.getRenderInfo() != null ? doc.getRenderInfo() : new RenderableNavDoc.RenderInfo();
        BaseRowInfo row = new BaseRowInfo();
        row.title = render(renderInfo.getTitle() != null ? renderInfo.getTitle() : doc.getTitle(), values);
        row.subtitle = render(renderInfo.getSubtitle(), values);
        row.imageUrl = render(renderInfo.getImage(), values);
        new FilterableListRecyclerAdapter.RowViewHolder(view).bind(row);
        view.setContentDescription(row.title);

        // The directives section is picked by the row render type, or "row" when that is null or
        // empty; e.g. type "card" reads directives.card, and path gives a missing node rather than
        // null when the key is absent.
        JsonNode rowDirectives = directives == null ? null : directives.path(TextUtils.isEmpty(renderInfo.getRowNavRenderType()) ? "row" : renderInfo.getRowNavRenderType());
        Themer.themeTextView("title", view.findViewById(R.id.row_title), rowDirectives);
        Themer.themeTextView("subtitle", view.findViewById(R.id.row_subtitle), rowDirectives);
        Themer.themeBackgroundView(view, rowDirectives);

        // Setting null clears a handler left by an earlier bind of the reused view; the lambda
        // captures this bind's values, so once the source has loaded, taps use that row's values.
        view.setOnClickListener(doc.getNavEventSpecs().isEmpty() ? null
                : v -> NavEventsUtils.runEvents(doc.getNavEventSpecs(), values, v.getContext()));
    }
}
