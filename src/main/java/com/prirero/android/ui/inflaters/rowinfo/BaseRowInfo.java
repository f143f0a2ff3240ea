package com.prirero.android.ui.inflaters.rowinfo;

import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;

/**
 * A data source row with the texts of its nav doc's row templates already rendered. rawData keeps
 * the row itself: it feeds the nav events, the filter choices and the session type.
 */
public class BaseRowInfo extends RowInfo {

    private static final long serialVersionUID = 1L;

    public RenderValues rawData;
    /** Initial expand state of the row when it is a group of an expandable list. */
    public boolean expand;
    public String title;
    public String subtitle;
    public String imageUrl;
    /** Header (section) the row belongs to in indexed and grouped lists. */
    public String section;
    /** Rendered search template; searches match against it. */
    public String searchText;
    /** Rows shown under this one in an expandable list (the sessions of a master session). */
    public List<BaseRowInfo> children = new ArrayList<>();
}
