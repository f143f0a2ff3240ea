package com.prirero.android.ui.inflaters.rowinfo;

import java.io.Serializable;

/**
 * Base of the precalculated rows that list adapters draw. Rows travel in bundles, so they are
 * Serializable.
 */
public abstract class RowInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
