package com.prirero.android.ui.empty

import androidx.fragment.app.Fragment

/**
 * A page with nothing on it, for pager positions that have no content.
 */
class EmptyFragment : Fragment()
