/*
 * Runs the scanner screen, which has three parts: a camera child fragment, a two-page pager
 * holding the user's own QR code and a scanner overlay, and a bottom sheet that shows a scan
 * result. Decoded codes go from the camera listener to the ScannerFragmentView, which then calls
 * the package-level show, hide, expand, collapse and bring-front methods here.
 * openBottomSheetOnUiThread fills the sheet header with a block card. When the result carries a
 * nav, it loads that nav document from the application cache or the event database and mounts its
 * fragment in the sheet. Camera scanning is paused while the pager is visible and its "my code"
 * page is selected.
 */
package com.prirero.android.modules.qrscanner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.ScannerNavDoc;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ScannerNavFragment extends NavFragment<ScannerNavDoc, ScannerFragmentView> {

    public static final String I18N_NAV_TITLE = "section_title.scan";
    public static final String I18N_SCAN_CODE = "scanner_nav.scan_code";
    public static final String I18N_MY_CODE = "scanner_nav.my_code";

    /**
     * Stays null until addCameraFragment runs, so a recreated view does not add a second camera
     * fragment.
     */
    private ScannerCameraFragment cameraFragment;
    /**
     * Created with this fragment and reused as the scanner page of every pager adapter.
     */
    private ScannerOverlayFragment scannerOverlayFragment = new ScannerOverlayFragment();
    /**
     * Null until the first result opens the sheet, so expandBottomSheet, collapseBottomSheet and
     * dismissBottomSheet do nothing before that.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private ImageButton closeSheetButton;
    private NestedScrollView bottomSheetNestedScrollView;
    private FrameLayout headerLayout;
    private FrameLayout navLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View contentView = inflateFragmentView(inflater, container, R.layout.fragment_scanner_nav);

        navView = new ScannerFragmentView(this, navDoc, contentView);
        bottomSheetNestedScrollView = contentView.findViewById(R.id.bottomSheetNestedScrollView);
        closeSheetButton = contentView.findViewById(R.id.closeSheetButton);
        headerLayout = contentView.findViewById(R.id.header);
        navLayout = contentView.findViewById(R.id.nav);
        tabLayout = contentView.findViewById(R.id.tabs);
        viewPager = contentView.findViewById(R.id.pager);
        tabLayout.setupWithViewPager(viewPager);

        if (cameraFragment == null) {
            // Adding is deferred to a later main-thread message, so the child transaction runs
            // only after this view, which holds the camera container, has been returned.
            new Handler(Looper.getMainLooper()).post(this::addCameraFragment);
        }

        navView.setupViews();
        return navView.getView();
    }

    private void addCameraFragment() {
        cameraFragment = new ScannerCameraFragment();
        getChildFragmentManager().beginTransaction()
                .add(R.id.cameraContainer, cameraFragment)
                .commit();

        // commit() only schedules the transaction, so the listener is set within the same message,
        // before the camera fragment runs.
        cameraFragment.setListener(new ScannerCameraFragment.ScannerListener() {
            @Override
            public void onCodeScanned(String code) {
                navView.codeScanned(code);
            }

            @Override
            public boolean shouldScan() {
                // Scans when the pager is gone or shows any page but "my code"; with the pager
                // visible on the "my code" page this returns false and codes are ignored.
                return isViewPagerInvisible() || !isQRCodeFragmentSelected();
            }

        });
    }

    private boolean isViewPagerInvisible() {
        return viewPager.getVisibility() == View.GONE;
    }

    /**
     * Finds the QR page by comparing its title with the translated "my code" text, ignoring case,
     * because isQrCodeFirst decides which position it has. Returns false before showViewPager sets
     * an adapter, or when the title is null.
     */
    private boolean isQRCodeFragmentSelected() {
        final TrHelper trHelper = TrHelper.getInstance();
        final int currentPage = viewPager.getCurrentItem();
        final PagerAdapter pagerAdapter = viewPager.getAdapter();

        if (pagerAdapter == null || pagerAdapter.getPageTitle(currentPage) == null) {
            return false;
        }

        return pagerAdapter.getPageTitle(currentPage).toString()
                .equalsIgnoreCase(trHelper.find(I18N_MY_CODE));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; setOnClickListener replaces the earlier listener, so clicks are not
        // handled twice.
        initListeners();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // navDoc can be null here; its title is a translation key, not display text.
        if (navDoc != null) {
            setTitle(getTrHelper().find(navDoc.getTitle()));
        }
    }

    @Override
    protected void onReloadTriggered() {
        // do nothing
    }

    private void initListeners() {
        headerLayout.setOnClickListener((v) -> navView.bottomSheetHeaderClicked());
        closeSheetButton.setOnClickListener((v) -> navView.closeSheetButtonClicked());
    }

    /**
     * Every result rebuilds the header and sets hideable from the result's dismissable flag. The
     * state callback and the nav are set up only when the result has a nav.
     */
    private void openBottomSheet(ScanResult scanResult) {
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetNestedScrollView);
        bottomSheetBehavior.setHideable(scanResult.isDismissable());
        addHeaderLayout(scanResult);
        if (resultHasNav(scanResult)) {
            initBottomSheetCallBack();
            loadNavFragment(scanResult.getNav());
        }
    }

    private void initBottomSheetCallBack() {
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        navView.bottomSheetDismissed();
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        navView.bottomSheetExpanded();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        navView.bottomSheetCollapsed();
                        break;
                }

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                //reset header and navLayout alpha to opposite state
                headerLayout.setAlpha(1.0f - slideOffset);
                navLayout.setAlpha(slideOffset);
            }
        });
    }

    private boolean resultHasNav(ScanResult scanResult) {
        return scanResult.getNav() != null;
    }

    /**
     * Takes the document id from the nav's "_id" entry. A cached document is copied into a new map
     * and used alone. Otherwise the document is read from the active event database in the
     * background. If that read throws DatabaseOperationException, an empty map is used, and the
     * result's nav entries are then laid over it. onError leaves the sheet's current nav in place.
     */
    private void loadNavFragment(HashMap<String, Object> nav) {
        Map<String, Map<String, Object>> allNavs = PrireRoApplication.getInstance().getAllNavs();
        String navDocId = (String) nav.get("_id");

        if (allNavs.containsKey(navDocId)) {
            Map<String, Object> navDoc = allNavs.get(navDocId);
            Map<String, Object> navContent = new HashMap<>();
            navContent.putAll(navDoc);
            displayNavFragment(navContent);
        } else {
            new AsyncTask<Void, Void, Map<String, Object>>() {

                @Override
                protected Map<String, Object> doInBackground(Void... params) throws Exception {
                    PrireRoDatabase eventDatabase = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
                    Map<String, Object> navDoc = new HashMap<>();

                    try {
                        navDoc = eventDatabase.get(Map.class, navDocId);
                    } catch (DatabaseOperationException e) {
                        Timber.w(e, "DatabaseOperationException during loading of home-launcher");
                    }

                    navDoc.putAll(nav);
                    return navDoc;
                }

                @Override
                protected void onSuccess(Map<String, Object> navDocFileContents) {
                    displayNavFragment(navDocFileContents);
                }

                @Override
                protected void onError(Throwable e) {
                }

            }.execute();
        }
    }

    /**
     * Converts the raw map to a NavDoc with the shared object mapper, instantiates the fragment
     * class named by its nav type by reflection, and passes the doc as arguments. An
     * IllegalStateException drops the nav silently; any other failure, from conversion or
     * reflection, is logged and nothing is mounted.
     */
    private void displayNavFragment(Map<String, Object> navDocFileContents) {
        // creating navDoc for fragment with FragmentView
        NavDoc bottomSheetNavDoc;

        try {
            bottomSheetNavDoc = ObjectMapperFactory.getObjectMapper().convertValue(navDocFileContents, NavDoc.class);

            // The nav in the sheet keeps the scanner's title.
            bottomSheetNavDoc.setTitle(TrHelper.getInstance().find(I18N_NAV_TITLE));

            NavFragment<?, ?> fragment;

            try {
                fragment = (NavFragment<?, ?>) bottomSheetNavDoc.getNavType().getFragmentClass().newInstance();
                fragment.setArguments(NavigationUtils.navDocBundle(bottomSheetNavDoc));
            } catch (IllegalStateException e) {
                return;
            }

            // An earlier result's nav is replaced, not stacked under the new one.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.nav, fragment)
                    .commit();
        } catch (Exception e) {
            Timber.e(e, "Exception while adding nav to Scanner Bottom Sheet");
        }
    }

    private void addHeaderLayout(ScanResult scanResult) {
        // The card view is added at once, while setupBlockView and themeBlockView wait for the
        // block's lazy data to load.
        BlockCreator headerCard = scanResult.getHeaderCardBlock().getNewBlockCreator().createNewBlockView(headerLayout, 1)
                .registerReloadTriggers();

        headerCard.loadLazyBlockData(() -> {
            headerCard.setupBlockView()
                    .themeBlockView();
        });

        ViewGroup headerCardLayout = headerCard.getBlockView();
        // An earlier result's card gives way to this one.
        headerLayout.removeAllViews();
        headerLayout.addView(headerCardLayout);
    }

    void openBottomSheetOnUiThread(ScanResult scanResult) {
        // Order matters: the sheet is made visible and, if a previous result created a behavior,
        // collapsed before the new result is loaded into it.
        getPrireRoActivity().runOnUiThread(() -> {
            showBottomSheet();
            collapseBottomSheet();
            openBottomSheet(scanResult);
        });
    }

    /**
     * A new adapter is set on each call; from then on isQRCodeFragmentSelected can read page
     * titles.
     */
    void showViewPager() {
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    viewPager.getCurrentItem();
                }
            }
        });
    }

    void hideViewPager() {
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
    }

    void showCloseSheetButton() {
        closeSheetButton.setVisibility(View.VISIBLE);
    }

    void hideCloseSheetButton() {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        closeSheetButton.setVisibility(View.INVISIBLE);
    }

    void showBottomSheet() {
        bottomSheetNestedScrollView.setVisibility(View.VISIBLE);
    }

    void expandBottomSheet() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    void collapseBottomSheet() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    void hideBottomSheet() {
        // Hides the whole sheet view; dismissBottomSheet instead moves the behavior to its hidden
        // state, which fires the state callback.
        bottomSheetNestedScrollView.setVisibility(View.GONE);
    }

    void dismissBottomSheet() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Sets the same alphas that onSlide reaches at offset 1, fully expanded.
     */
    void bringNavLayoutFront() {
        navLayout.bringToFront();
        headerLayout.setAlpha(0f);
        navLayout.setAlpha(1f);
    }

    /**
     * Sets the same alphas that onSlide reaches at offset 0, collapsed.
     */
    void bringHeaderFront() {
        headerLayout.setAlpha(1f);
        navLayout.setAlpha(0f);
        headerLayout.bringToFront();
    }

    @Override
    public void setTitle() {
        super.setTitle();

        // Overwrites whatever title the base class set with the scanner's translated title.
        setTitle(TrHelper.getInstance().find(I18N_NAV_TITLE));
    }

    /**
     * This is an inner class, so it reads the outer navDoc for the QR arguments and the page
     * order.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private static final int NUMBER_OF_VIEW_PAGER_ITEMS = 2;

        /**
         * Equals the second position; getPageTitle uses it where getItem uses the literal 1.
         */
        static final int PAGE_EMPTY_FRAGMENT = 1;

        private ScannerQrFragment qrFragment = new ScannerQrFragment();

        /**
         * Copies the QR string and the embedded image URL from navDoc into the QR fragment's
         * arguments once, when the adapter is built.
         */
        ViewPagerAdapter(FragmentManager fm) {
            super(fm);

            Bundle extras = new Bundle();
            extras.putString(ScannerQrFragment.EXTRA_QR_CODE, navDoc.getQr());
            extras.putString(ScannerQrFragment.EXTRA_QR_EMBEDDED_IMAGE_URL, navDoc.getQrImageUrl());
            qrFragment.setArguments(extras);
        }

        @Override
        public Fragment getItem(int position) {

            // With isQrCodeFirst true the pages are [QR, overlay]; otherwise they are [overlay,
            // QR]. Other positions give null, but getCount limits positions to 0 and 1.
            switch (position) {
                case 0:
                    return isQrCodeFirst() ? qrFragment : scannerOverlayFragment;
                case 1:
                    return isQrCodeFirst() ? scannerOverlayFragment : qrFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUMBER_OF_VIEW_PAGER_ITEMS;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            final TrHelper trHelper = TrHelper.getInstance();

            // Titles follow the same order as getItem, so the QR page's title is always the "my
            // code" text, which is what isQRCodeFragmentSelected matches on.
            switch (position) {
                case 0:
                    return isQrCodeFirst() ?
                            trHelper.find(I18N_MY_CODE) :
                            trHelper.find(I18N_SCAN_CODE);
                case PAGE_EMPTY_FRAGMENT:
                    return isQrCodeFirst() ?
                            trHelper.find(I18N_SCAN_CODE) :
                            trHelper.find(I18N_MY_CODE);
                default:
                    return "";
            }
        }
    }

    private boolean isQrCodeFirst() {
        // navDoc is read on every call, so it must be set before the pager or the adapter is used.
        return navDoc.isQrCodeFirst();
    }
}
