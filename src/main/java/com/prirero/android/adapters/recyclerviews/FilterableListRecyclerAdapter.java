package com.prirero.android.adapters.recyclerviews;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.adapters.listviews.FilteringFinishedListener;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.models.navdoc.SearchableAndFilterableNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a list (or search) nav. The initial rows are kept apart from the shown ones, which are the initial
 * rows that pass the filters document and contain the search text.
 */
public class FilterableListRecyclerAdapter<T extends BaseRowInfo> extends RecyclerView.Adapter<FilterableListRecyclerAdapter.RowViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(BaseRowInfo row);
    }

    protected final RenderableNavDoc navDoc;
    protected final List<T> initialValues = new ArrayList<>();
    protected final List<T> items = new ArrayList<>();
    private FiltersDocument filtersDocument;
    private String searchText = "";
    private OnItemClickListener onItemClickListener;
    private FilteringFinishedListener filteringFinishedListener;

    public FilterableListRecyclerAdapter(RenderableNavDoc navDoc) {
        this.navDoc = navDoc;
    }

    protected boolean matchesFilters(T row) {
        return filtersDocument == null || !(navDoc instanceof SearchableAndFilterableNavDoc)
                || filtersDocument.matches((SearchableAndFilterableNavDoc) navDoc, row.rawData);
    }

    protected boolean matchesSearch(T row) {
        return TextUtils.isEmpty(searchText)
                || (row.searchText != null && row.searchText.toLowerCase(Locale.getDefault()).contains(searchText));
    }

    protected boolean matches(T row) {
        return matchesFilters(row) && matchesSearch(row);
    }

    protected void applyFilters() {
        items.clear();
        for (T row : initialValues) {
            if (matches(row)) {
                items.add(row);
            }
        }
        notifyDataSetChanged();
        if (filteringFinishedListener == null || initialValues.isEmpty()) {
            return;
        }
        FilteringFinishedListener.FilterResult result = FilteringFinishedListener.FilterResult.SOME_MATCH;
        if (items.isEmpty()) {
            boolean anyPassesFilters = false;
            for (T row : initialValues) {
                anyPassesFilters |= matchesFilters(row);
            }
            result = anyPassesFilters ? FilteringFinishedListener.FilterResult.NOTHING_MATCH_SEARCH
                    : FilteringFinishedListener.FilterResult.NOTHING_MATCH_FILTERS;
        }
        filteringFinishedListener.onFilteringFinished(result);
    }

    @SuppressWarnings("unchecked")
    public void addAll(List<? extends BaseRowInfo> rows) {
        for (BaseRowInfo row : rows) {
            initialValues.add((T) row);
            if (matches((T) row)) {
                items.add((T) row);
            }
        }
    }

    public void clear() {
        initialValues.clear();
        items.clear();
    }

    /** Whether the source gave no rows at all (filters and search aside). */
    public boolean isEmpty() {
        return initialValues.isEmpty();
    }

    public List<T> getInitialValues() {
        return initialValues;
    }

    public void filter(FiltersDocument filtersDocument) {
        this.filtersDocument = filtersDocument;
        applyFilters();
    }

    public void search(String searchText) {
        this.searchText = searchText == null ? "" : searchText.trim().toLowerCase(Locale.getDefault());
        applyFilters();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setFilteringFinishedListener(FilteringFinishedListener filteringFinishedListener) {
        this.filteringFinishedListener = filteringFinishedListener;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        T row = items.get(position);
        holder.bind(row);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(row);
            }
        });
    }

    /**
     * A row view: image, title and subtitle; empty parts are hidden.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;

        public RowViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.row_image);
            title = itemView.findViewById(R.id.row_title);
            subtitle = itemView.findViewById(R.id.row_subtitle);
        }

        public void bind(BaseRowInfo row) {
            title.setText(row.title);
            subtitle.setText(row.subtitle);
            subtitle.setVisibility(TextUtils.isEmpty(row.subtitle) ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(row.imageUrl)) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                ImageLoader.displayImage(row.imageUrl, image);
            }
        }
    }
}
