package com.prirero.android.tasks.precalculaterows;

import android.text.TextUtils;

import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.DecoratedNavDoc;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.RenderValues;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Renders a nav doc's row templates for each data-source row, off the main thread, and emits the
 * rows in batches so that long lists start showing early.
 */
public class BaseRowsDataCalculator {

    private static final int BATCH_SIZE = 50;

    private final RenderableNavDoc navDoc;
    private final List<Map<String, Object>> rows;

    public BaseRowsDataCalculator(RenderableNavDoc navDoc, List<Map<String, Object>> rows) {
        this.navDoc = navDoc;
        this.rows = rows == null ? Collections.emptyList() : rows;
    }

    public Observable<List<BaseRowInfo>> getRowInfos() {
        return Observable.fromIterable(rows)
                .map(row -> calculateRow(navDoc, row))
                .buffer(BATCH_SIZE)
                .subscribeOn(Schedulers.computation());
    }

    private static String render(String template, RenderValues values) {
        return template == null ? null : MustacheHelper.execute(template, values);
    }

    /**
     * One row: rendered title, subtitle, image and section; the search text is title and subtitle.
     * Indexed lists take the section from the title's first letter. Rows listed under "sessions"
     * become the row's children.
     */
    @SuppressWarnings("unchecked")
    public static BaseRowInfo calculateRow(RenderableNavDoc navDoc, Map<String, Object> row) {
        RenderableNavDoc.RenderInfo renderInfo = navDoc.getRenderInfo() != null ? navDoc.getRenderInfo() : new RenderableNavDoc.RenderInfo();
        RenderValues values = new RenderValues(row);
        BaseRowInfo info = new BaseRowInfo();
        info.rawData = values;
        info.title = render(renderInfo.getTitle(), values);
        info.subtitle = render(renderInfo.getSubtitle(), values);
        info.imageUrl = render(renderInfo.getImage(), values);
        info.section = render(renderInfo.getSection(), values);
        info.expand = "true".equalsIgnoreCase(render(renderInfo.getExpand(), values));
        if (navDoc instanceof DecoratedNavDoc
                && ((DecoratedNavDoc) navDoc).getDecorationType() == NavFragment.DecorationType.IndexedDecoration) {
            info.section = TextUtils.isEmpty(info.title) ? "#" : info.title.substring(0, 1).toUpperCase();
        }
        info.searchText = (info.title == null ? "" : info.title) + " " + (info.subtitle == null ? "" : info.subtitle);
        Object children = row.get("sessions");
        if (children instanceof List) {
            for (Object child : (List<Object>) children) {
                if (child instanceof Map) {
                    info.children.add(calculateRow(navDoc, (Map<String, Object>) child));
                }
            }
        }
        return info;
    }
}
