package com.prirero.android.modules.qrscanner;

import android.text.TextUtils;
import android.view.View;

import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.navdoc.ScannerNavDoc;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.List;
import java.util.Map;

/**
 * The scanner screen's logic: a scanned code is looked up among the rows of the nav doc's data
 * source and its result opens in the bottom sheet; the sheet's states switch between the tabs
 * (collapsed or hidden) and the result's nav (expanded).
 */
public class ScannerFragmentView extends NavFragmentView<ScannerNavDoc, ScannerNavFragment> {

    private final NavFragmentViewHolder holder;
    /** The code whose result is shown; the same code is not looked up again meanwhile. */
    private String shownCode;

    public ScannerFragmentView(ScannerNavFragment fragment, ScannerNavDoc navDoc, View view) {
        super(fragment, navDoc, view);
        holder = new NavFragmentViewHolder(view) { };
    }

    @Override
    public void setupViews() {
        getNavFragment().hideBottomSheet();
        getNavFragment().hideCloseSheetButton();
        // Without a code of the user's own there is no "my code" tab, only the camera.
        if (TextUtils.isEmpty(getNavDoc().getQr())) {
            getNavFragment().hideViewPager();
        } else {
            getNavFragment().showViewPager();
        }
        themeViews();
    }

    /**
     * Called on the camera's thread for every decoded frame.
     */
    public void codeScanned(String code) {
        final String scanned = code.trim();
        if (scanned.equalsIgnoreCase(shownCode)) {
            return;
        }
        shownCode = scanned;
        SourceLoader sourceLoader = getNavDoc().getSourceLoader();
        if (sourceLoader == null) {
            return;
        }
        sourceLoader.loadSource(rows -> onRowsLoaded(scanned, rows));
    }

    private void onRowsLoaded(String scanned, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            if (scanned.equalsIgnoreCase(String.valueOf(row.get("code")))) {
                ScanResult result = ObjectMapperFactory.getObjectMapper().convertValue(row, ScanResult.class);
                if (getNavFragment() != null) {
                    getNavFragment().openBottomSheetOnUiThread(result);
                }
                return;
            }
        }
        // An unknown code may be scanned again later, once the data has it.
        shownCode = null;
        if (getNavFragment() != null) {
            getNavFragment().getPrireRoActivity().runOnUiThread(() -> displayShortToast(translate("unknown_code")));
        }
    }

    public void bottomSheetHeaderClicked() {
        getNavFragment().expandBottomSheet();
    }

    public void closeSheetButtonClicked() {
        getNavFragment().collapseBottomSheet();
    }

    public void bottomSheetDismissed() {
        shownCode = null;
        getNavFragment().hideBottomSheet();
        getNavFragment().hideCloseSheetButton();
        if (!TextUtils.isEmpty(getNavDoc().getQr())) {
            getNavFragment().showViewPager();
        }
    }

    public void bottomSheetExpanded() {
        getNavFragment().bringNavLayoutFront();
        getNavFragment().showCloseSheetButton();
        getNavFragment().hideViewPager();
    }

    public void bottomSheetCollapsed() {
        getNavFragment().bringHeaderFront();
        getNavFragment().hideCloseSheetButton();
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return holder;
    }
}
