package com.prirero.android.lock.event.view;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base of the bottom sheets that the event lock closes when it shows (the scanner sheet, tag
 * "ScannerDialogBottomSheet").
 */
public class LockBottomSheet extends BottomSheetDialogFragment {
}
