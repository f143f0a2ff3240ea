/*
 * Shows the user's installed events and invitations in a grid, with a card for the active event, a
 * slide-in search bar, filter controls and a toolbar menu for accounts, search and a legal
 * document. onCreate gets the presenter and the stored legal link. onCreateView builds the views,
 * then the adapter, then the listeners, because the listeners call into mAdapter. onViewCreated
 * subscribes to the presenter's LiveData streams: event data goes back to the presenter, and the
 * presenter answers with typed actions that observeEventListActions turns into view calls such as
 * refreshing the list, switching events or installing an invitation. Removal is split in two
 * steps: mEventToRemove is stored before a confirm dialog opens and is read when the user
 * confirms.
 */
package com.prirero.android.eventlist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.BundleKt;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Stream;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.decoration.SpacingDecoration;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.dialogs.RemoveInstalledEventDialog;
import com.prirero.android.eventlist.adapter.EventAdapter;
import com.prirero.android.eventlist.data.EventRowInfo;
import com.prirero.android.eventlist.data.EventsData;
import com.prirero.android.eventlist.data.TPLError;
import com.prirero.android.eventlist.fragment.AccountsDialogFragment;
import com.prirero.android.eventlist.view.EventListFilterLayout;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.legalrequirements.LegalRequirementsManager;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.legalrequirements.PrireRoPolicyCreator;
import com.prirero.android.legalrequirements.data.LegalRequirement;
import com.prirero.android.legalrequirements.dialog.EventPolicyDialog;
import com.prirero.android.models.InvitationResponse;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.utils.ScreenUtils;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.UsageEvent;
import com.prirero.android.utils.image.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * Acts as the view side of EventListContract: the presenter makes the decisions and this fragment
 * renders them and navigates, while also receiving callbacks from the remove-event dialog and the
 * accounts dialog.
 */
public class EventListFragment extends CoreFragment implements
        RemoveInstalledEventDialog.RemoveInstalledEventListener,
        AccountsDialogFragment.AccountDialogFragmentListener,
        EventListContract.View {

    /**
     * Arguments key read in onCreate with a default of true; it decides whether the action bar
     * shows its up arrow.
     */
    public static final String SHOW_BACK_ICON = "EventListFragment#showBackIcon";
    public static final String NEW_ACCOUNT = "new_account";
    /**
     * Milliseconds of typing silence before a query reaches search(): typing "abc" quickly
     * triggers one search for "abc" 250 ms after the last key.
     */
    public static final int SEARCH_DEBOUNCE = 250;

    public static final String HIDE_INNER_EVENTS = "hide_inner_events";
    /**
     * Milliseconds for both the slide and the fade of the search bar in animateSearch.
     */
    public static final int SEARCH_ANIMATION_DURATION = 400;
    /**
     * An empty value means there is no legal document, and the legal menu item stays hidden; init
     * replaces it only with a non-empty stored link.
     */
    @NonNull private String mEventListLegalDocumentUrl = "";
    private Toolbar mToolbar;
    private TextView currentEventLabel, currentEventName, currentEventDates, currentEventLocation;
    private MaterialCardView currentEventCard;
    private ImageView currentEventIcon;
    private LinearLayout currentEventLayout;
    private RecyclerView recyclerView;
    private TextView noInstanceMessage;
    private EventListFilterLayout filterControls;
    private EventAdapter mAdapter;
    /**
     * Event the remove dialog acts on; it must be set before the dialog is shown, because
     * onRemoveEventConfirm passes this field to the presenter.
     */
    private PrireRoEvent mEventToRemove;
    /**
     * Non-null only while an accounts dialog is open, so removeEventRow can update that dialog
     * too; it is cleared on dismissal and in onDestroyView.
     */
    private AccountsDialogFragment mAccountsDialogFragment;
    /**
     * Assigned only when the options menu is built, which can come after views and data exist, so
     * animateSearch and updateLayout check it for null.
     */
    @Nullable private MenuItem searchButton;
    private MenuItem accountsButton;
    private MenuItem legalButton;
    private View watermark, searchBack;
    private FloatingActionButton addEventButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView searchClose;
    private AppBarLayout appBarLayout;
    private GridLayoutManager layoutManager;
    private boolean showBackIcon;
    private Drawable backButton;

    private EventListContract.Presenter presenter;

    private FrameLayout searchLayout;
    /**
     * Y position of the search bar captured in initViews; animateSearch slides the bar back to
     * this value when showing it.
     */
    private float searchLayoutShownY;
    private EditText searchText;

    /**
     * Runs from onCreate, before the options menu exists, so the legal button is shown or hidden
     * in setToolbarMenu using the final URL.
     */
    @VisibleForTesting
    public void init() {
        PrireRoApplication application = PrireRoApplication.getInstance();
        String url = LegalRequirementsManagerImpl.INSTANCE
                .getStoredEventListLegalDocumentLink(application);
        if (url != null && !url.isEmpty()) {
            mEventListLegalDocumentUrl = url;
        }
    }

    /**
     * When showing, the bar starts fully transparent one bar-height above the top (height 56 px
     * gives y = -56), becomes visible, then fades in while sliding to searchLayoutShownY; the
     * toolbar back icon and menu items are hidden. When hiding, it slides back to -height and
     * fades out. The accounts item returns only if the cached MeDoc has accounts, and the legal
     * item only if a URL is stored.
     */
    private void animateSearch(final boolean show) {
        // Without a built menu there are no items to toggle, so the search bar is not animated at
        // all.
        if (searchButton == null) {
            return;
        }

        searchLayout.setAlpha(show ? 0f : 1f);

        if (show) {
            searchLayout.setY(0 - searchLayout.getHeight());
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisible(true);
        }

        if (backButton != null) {
            backButton.setVisible(!show, false);
        }

        searchButton.setVisible(!show);
        accountsButton.setVisible(!show && !MeDoc.getCachedMeDocument().getAccounts().isEmpty());
        legalButton.setVisible(!show && !mEventListLegalDocumentUrl.isEmpty());

        searchLayout.animate()
                .alpha(show ? 1f : 0f)
                .y(show ? searchLayoutShownY : 0 - searchLayout.getHeight())
                .setDuration(SEARCH_ANIMATION_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    // For a shown bar, the hidden state is applied again at the end, because
                    // callbacks that run during the 400 ms, such as the MeDoc subscription in
                    // setToolbarMenu or updateLayout, can make these items visible again.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!show) {
                            // GONE is set only after the slide-out finishes, so the bar stays
                            // visible while it animates away.
                            searchLayout.setVisibility(View.GONE);
                        } else {

                            if (backButton != null) {
                                backButton.setVisible(false, false);
                            }
                            searchButton.setVisible(false);
                            accountsButton.setVisible(false);
                            legalButton.setVisible(false);
                        }
                    }
                });
    }

    /**
     * Reads the container theme synchronously with blockingGet, so the calling thread waits until
     * the theme is available. Jackson's path() returns a missing node instead of null for absent
     * keys, so the lookup chain does not throw. The text of each node goes to parseColor together
     * with a resource color given as the default.
     */
    private void applyFabThemeColor() {
        final JsonNode activationScreens = getThemeHelper()
                .getContainerTheme()
                .blockingGet()
                .getActivationScreens();

        JsonNode backgroundColor = activationScreens.path("button").path("background_color");
        int fabBackgroundColor = getThemeHelper()
                .parseColor(
                        backgroundColor.asText(),
                        getContext().getResources().getColor(R.color.app_primary_color));
        // The button background takes the theme's button background color, with the app primary
        // color as the default.
        addEventButton.setBackgroundTintList(ColorStateList.valueOf(fabBackgroundColor));

        JsonNode fontColor = activationScreens.path("button").path("title").path("font_color");
        int fontColorInt = getThemeHelper()
                .parseColor(
                        fontColor.asText(),
                        getContext().getResources().getColor(android.R.color.white));
        // The icon is tinted with the button title's font color, with white as the default, so the
        // plus sign stays readable on the themed background.
        ImageViewCompat
                .setImageTintList(addEventButton, ColorStateList.valueOf(fontColorInt));
    }

    /**
     * Called from the back-press callback registered in onActivityCreated.
     */
    private void backPressed() {
        closeActivityWhenNoActiveEvent();
    }

    /**
     * With no active event there is nothing to return to, so the whole activity finishes;
     * otherwise the back stack is popped, which leads back to the active event.
     */
    private void closeActivityWhenNoActiveEvent() {
        if (PrireRoApplication.getInstance().getActiveEvent() == null) {
            getPrireRoActivity().finish();
        } else {
            NavHostFragment.findNavController(this).popBackStack();
        }
    }

    /**
     * Needs recyclerView from initViews. The layout manager is installed before the adapter, and
     * 16 dp is converted to pixels for the spacing between grid items.
     */
    private void initAdapter() {
        mAdapter = new EventAdapter(new EventAdapter.EventAdapterListener() {
            @Override
            public void onItemClick(View v, int position, EventRowInfo eventRowInfo) {
                // The keyboard is hidden first, because a row can be tapped while the search field
                // still has focus.
                DeviceHelper.hideKeyboard(v.getContext(), v);

                presenter.eventItemClicked(eventRowInfo);
            }

            @Override
            public void onItemLongClick(View v, int position, EventRowInfo eventRowInfo) {
                // Only EVENT rows can be removed; long presses on other row types do nothing.
                if (eventRowInfo.type == EventRowInfo.Type.EVENT) {
                    mEventToRemove = eventRowInfo.event;
                    RemoveInstalledEventDialog df = new RemoveInstalledEventDialog();
                    df.setListener(EventListFragment.this);
                    df.show(getChildFragmentManager(), "remove_installed_event_dialog");
                }
            }

            @Override
            public void onListFiltered() {
                // Filtering changes which rows exist, so the list jumps to the top and item
                // decorations are recomputed for the new positions.
                layoutManager.scrollToPositionWithOffset(0, 0);
                invalidateAdapterDecorations();
            }
        });

        setLayoutManager();

        int spacing = ScreenUtils.pxFromDp(getContext(), 16);
        recyclerView.addItemDecoration(new SpacingDecoration(spacing, spacing, true));
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * The arguments bundle is built once, when the NavDirections object is created, and the same
     * bundle is returned on each getArguments call.
     */
    public static NavDirections eventListDirection(boolean showBackIcon) {
        return new NavDirections() {

            final Bundle args = eventListFragmentBundle(showBackIcon);

            @Override
            public int getActionId() {
                return R.id.to_fragment_event_list;
            }

            @NonNull
            @Override
            public Bundle getArguments() {
                return args;
            }
        };
    }

    /**
     * Defaults to showing the back icon.
     */
    public static NavDirections eventListDirection() {
        return eventListDirection(true);
    }

    /**
     * Packs three flags; of these, only SHOW_BACK_ICON is read in this class, in onCreate.
     */
    private static Bundle eventListFragmentBundle(boolean showBackIcon) {
        return BundleKt.bundleOf(
                new Pair<>("fullscreen", true),
                new Pair<>("with_toolbar", false),
                new Pair<>(SHOW_BACK_ICON, showBackIcon));
    }

    /**
     * The lint suppression covers the subscribe calls whose returned Disposable is not stored.
     */
    @SuppressLint("CheckResult")
    private void initListeners() {
        // Tapping the current-event card returns to the active event by popping the back stack;
        // with no active event the tap does nothing.
        currentEventCard.setOnClickListener(v -> {
            PrireRoApplication instance = PrireRoApplication.getInstance();
            if (instance.getActiveEvent() != null) {
                NavHostFragment.findNavController(this).popBackStack();
            }
        });

        // Returns false when there is no active event, so the long press is not consumed;
        // otherwise it stores that event and opens the same remove dialog used for list rows.
        currentEventCard.setOnLongClickListener(v -> {
            PrireRoApplication instance = PrireRoApplication.getInstance();
            if (instance.getActiveEvent() == null) {
                return false;
            }
            mEventToRemove = instance.getActiveEvent();
            RemoveInstalledEventDialog df = new RemoveInstalledEventDialog();
            df.setListener(this);
            df.show(getChildFragmentManager(), "remove_installed_event_dialog");
            return true;
        });

        // Filter changes go straight to the adapter, which is why initAdapter must run before
        // initListeners.
        filterControls.setListener(mAdapter::filter);

        addEventButton.setOnClickListener(view ->
                NavHostFragment.findNavController(this).navigate(R.id.to_fragment_landing));

        // RxBinding's textChanges emits the current text on subscription and then every edit.
        // debounce emits on RxJava's computation scheduler by default, so observeOn moves the
        // search back to the main thread before the adapter is touched.
        final Observable<String> searchFieldObservable = RxTextView
                .textChanges(searchText)
                .debounce(SEARCH_DEBOUNCE, TimeUnit.MILLISECONDS)
                .map(CharSequence::toString);

        searchFieldObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(query -> {
                            // Queries that arrive while isActive() is false are dropped.
                            if (isActive()) {
                                search(query);
                            }
                        },
                        Timber::e);

        // The back arrow in the search bar first closes an open search: it hides the bar, restores
        // the current-event card, and clears the text, which later sends an empty query through
        // the debounced stream. When the bar is not visible, it pops the back stack instead.
        searchBack.setOnClickListener(view -> {
            DeviceHelper.hideKeyboard(getContext(), view);

            if (searchLayout.getVisibility() == View.VISIBLE) {
                animateSearch(false);
                showCurrentEvent();
                searchText.setText(null);
            } else {
                NavHostFragment.findNavController(this).popBackStack();
            }
        });

        // The close icon works in two steps: with text "abc", the first tap clears the field; a
        // second tap on the now empty field closes the bar and hides the keyboard.
        searchClose.setOnClickListener(v -> {
            if (TextUtils.isEmpty(searchText.getText().toString())) {
                animateSearch(false);
                showCurrentEvent();
                DeviceHelper.hideKeyboard(getContext(), searchText);
            } else {
                searchText.setText(null);
            }
        });
    }

    /**
     * The back drawable is kept in a field so animateSearch can hide it while search is open. The
     * toolbar becomes the activity's support action bar, and showBackIcon decides whether
     * home-as-up is shown.
     */
    private void initToolbar(View view) {
        mToolbar = view.findViewById(R.id.events_toolbar);

        backButton = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_left, null);
        backButton.setTint(getResources().getColor(R.color.gray_dark));
        mToolbar.setNavigationIcon(backButton);

        mToolbar.setNavigationContentDescription(getResources().getString(R.string.back));
        getPrireRoActivity().setSupportActionBar(mToolbar);

        if (getPrireRoActivity().getSupportActionBar() != null) {
            getPrireRoActivity().getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(showBackIcon);
        }
    }

    private void initViews(View view) {
        initToolbar(view);

        appBarLayout = view.findViewById(R.id.app_bar_layout);
        TrHelper trHelper = TrHelper.getInstance();
        searchLayout = view.findViewById(R.id.searchLayout);

        // Captured right after the view is found, at view creation.
        searchLayoutShownY = searchLayout.getY();
        searchText = view.findViewById(R.id.searchText);
        searchText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // The flags are ORed onto the existing options: no extract UI and no fullscreen keep the
        // field itself visible in landscape, and IME_ACTION_DONE asks for a Done key.
        searchText.setImeOptions(searchText.getImeOptions() |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_DONE);
        searchText.setHint(trHelper.findBundled("eventslist.search.placeholder"));

        searchBack = view.findViewById(R.id.searchBack);
        searchClose = view.findViewById(R.id.searchClose);

        currentEventLayout = view.findViewById(R.id.llCurrentEvent);
        currentEventLabel = view.findViewById(R.id.currentEventLabel);
        currentEventCard = view.findViewById(R.id.currentEventCard);

        // The width change is posted to the layout's queue, so both views it uses must already be
        // assigned above this call.
        updateCurrentEventWidth();

        currentEventIcon = view.findViewById(R.id.currentEventImage);
        currentEventName = view.findViewById(R.id.currentEventTitle);
        currentEventDates = view.findViewById(R.id.currentEventDates);
        currentEventLocation = view.findViewById(R.id.currentEventLocation);
        filterControls = view.findViewById(R.id.filterControls);
        swipeRefreshLayout = view.findViewById(R.id.event_list_refresh);
        // The pull gesture is turned off; the layout is used only as a progress indicator through
        // showRefreshingProgress and hideRefreshingProgress.
        swipeRefreshLayout.setEnabled(false);

        // The watermark is looked up in the activity, not in this fragment's view, so hiding it
        // affects the activity's layout.
        watermark = getPrireRoActivity().findViewById(R.id.watermark);
        recyclerView = view.findViewById(R.id.recycler_view);
        addEventButton = view.findViewById(R.id.event_list_add);
        // Must come after addEventButton is assigned on the line above.
        applyFabThemeColor();

        noInstanceMessage = view.findViewById(R.id.no_instance_error);

        currentEventLabel
                .setText(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback("eventslist.sections.current_event"));
        noInstanceMessage
                .setText(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback("eventslist.invitations.no_invite"));
    }

    /**
     * Inflates straight into mToolbar and wires its three items; called from onCreateOptionsMenu.
     */
    private void setToolbarMenu() {
        mToolbar.inflateMenu(R.menu.add_event_menu);

        accountsButton = mToolbar.getMenu().findItem(R.id.menu_accounts);
        accountsButton.setOnMenuItemClickListener(item -> {
            AccountsDialogFragment accountsDialogFragment = new AccountsDialogFragment(requireContext());
            mAccountsDialogFragment = accountsDialogFragment;

            accountsDialogFragment.setAccountDialogFragmentListener(EventListFragment.this);
            accountsDialogFragment.show();
            // Returns false after opening the dialog, so the click is not reported as consumed.
            return false;
        });

        searchButton = mToolbar.getMenu().findItem(R.id.search);
        searchButton.setOnMenuItemClickListener(item -> {
            animateSearch(true);

            searchText.requestFocus();
            DeviceHelper.showKeyboard(getContext(), searchText);

            return true;
        });

        legalButton = mToolbar.getMenu().findItem(R.id.legal_document);
        legalButton.setOnMenuItemClickListener(item -> {
            openPolicyLink(mEventListLegalDocumentUrl);
            return false;
        });

        // This subscription only turns the accounts item on when MeDoc has accounts; it never
        // hides the item.
        MeDoc.get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(meDoc -> {
                    if (!meDoc.getAccounts().isEmpty()) {
                        accountsButton.setVisible(true);
                    }
                });

        // Uses the URL that init stored during onCreate.
        showLegalDocumentButtonIfNeeded(mEventListLegalDocumentUrl);
    }

    /**
     * Waits through AppHelper until an activity is visible before showing the dialog; accepting
     * the policy runs installInvitation with the same activation code.
     */
    private void showPolicyDialog(
            final String activationCode,
            final ArrayList<LegalRequirement> legalRequirements) {
        AppHelper.INSTANCE.onActivityVisible(activity -> {
            EventPolicyDialog dialog = EventPolicyDialog
                    .newInstance(() -> installInvitation(activationCode));

            Bundle arguments = new Bundle();
            arguments.putSerializable("legal_requirements", legalRequirements);
            dialog.setArguments(arguments);
            dialog.show(activity, "event_policy_dialog");
        });
    }

    /**
     * Shows the pending filter when any row is not PRODUCTION. The map step reads the stages of
     * those rows and leaves the rows as they are; refreshEventList calls this before handing the
     * rows to the adapter.
     */
    private void showTestingFilterEventually(List<EventRowInfo> eventRowInfoList) {
        // Rows with a null stage also count here, since only PRODUCTION is excluded.
        final List<EventRowInfo.StageStatus> stages = Stream.of(eventRowInfoList)
                .filter(eventRowInfo -> eventRowInfo.stage != EventRowInfo.StageStatus.PRODUCTION)
                .map(info -> info.stage)
                .toList();

        if (stages.isEmpty()) {
            filterControls.hidePendingFilterButton();
        } else {
            filterControls.showPendingFilterButton();
        }
    }

    /**
     * Only on tablets: after layout, the card is set to 70% of its container's width, so a 1000 px
     * container gives a 700 px card. post() delays this until the width has been measured.
     */
    private void updateCurrentEventWidth() {
        if (PrireRoApplication.getInstance().isTablet()) {
            currentEventLayout.post(() -> {
                ViewGroup.LayoutParams layoutParams = currentEventCard.getLayoutParams();
                layoutParams.width = (int) (currentEventLayout.getWidth() * 0.7f);
                currentEventCard.setLayoutParams(layoutParams);
            });
        }
    }

    @Override
    public void clearToolbarNavigationIcon() {
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(null);
        }
    }

    @Override
    public void hideCurrentEvent() {
        currentEventLayout.setVisibility(View.GONE);
        // Collapses the app bar with animation so the list takes the freed space.
        appBarLayout.setExpanded(false, true);
    }

    @Override
    public void hideRefreshingProgress() { swipeRefreshLayout.setRefreshing(false); }

    @Override
    public void hideWatermark() {
        watermark.setVisibility(View.GONE);
    }

    /**
     * Clears the active event first. If the cached MeDoc already holds an event for this code,
     * that event is synced directly; otherwise the sync starts from the bare code, marked as an
     * invitation opened from the event list.
     */
    public void installInvitation(final String activationCode) {
        PrireRoApplication.getInstance().setActiveEvent(null);

        PrireRoEvent event = null;
        if (MeDoc.getCachedMeDocument() != null) {
            event = MeDoc.getCachedMeDocument().getEvent(activationCode);
        }

        NavDirections direction;
        if (event != null) {
            direction = SyncFragment.syncFragmentDirections(event, null, null, null);
        } else {
            SyncParams syncParams = SyncParams.INSTANCE
                    .isAnInvitation(true)
                    .openedFromEventList(true);
            direction = SyncFragment.syncFragmentDirections(null, activationCode, syncParams, null);
        }
        NavHostFragment.findNavController(this).navigate(direction);
    }

    @Override
    public void installInvitationOrShowLegalRequirements(@NonNull final String activationCode) {
        // The code must have at least three characters; the first three form the short code for
        // the legal lookup, so "ABC123" looks up "ABC".
        final String prefix = activationCode.substring(0, 3);
        final String brand = PrireRoApplication.getInstance().getAppBranding();
        final String tag = "EventListFragment";
        LegalRequirementsManagerImpl.INSTANCE
                .getLegalRequirementsForBrandAndShortCode(brand, prefix,
                        new LegalRequirementsManager.LoadLegalRequirementsCallback() {
                    @Override
                    public void onDownloadFailed(@NonNull Throwable t) {
                        // On a failed download the invitation is not installed; a generic
                        // operation-failed dialog is shown instead.
                        Timber.e(t.toString());
                        ErrorUiNotifier.showDialogBundled(
                                1721, "general.operation_failed");
                    }

                    @Override
                    public void onDownloadMissing() {
                        // No legal requirements exist for this brand and short code, so
                        // installation starts right away.
                        installInvitation(activationCode);
                    }

                    @Override
                    public void onDownloadSuccess(@NonNull ArrayList<LegalRequirement> legalRequirements) {
                        // Requirements exist, so installation waits until the user accepts them in
                        // the policy dialog.
                        showPolicyDialog(activationCode, legalRequirements);
                    }
                }, tag);
    }

    /**
     * recyclerView is null until initViews has run.
     */
    public void invalidateAdapterDecorations() {
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    /**
     * Each action is a pair: the first part picks the case and the second is its payload, cast to
     * the type that case expects. A payload of another type fails the cast. Observing with the
     * view lifecycle owner stops delivery once the view is destroyed.
     */
    public void observeEventListActions() {
        presenter.getEventListAction().observe(getViewLifecycleOwner(), action -> {
            if (action == null) {
                return;
            }
            switch (action.component1()){
                case REFRESH_LIST:
                    refreshEventList((EventsData) action.component2());
                    break;
                case SWITCH_EVENT:
                    switchEvent((PrireRoEvent) action.component2());
                    break;
                case SHOW_CURRENT_EVENT:
                    showCurrentEvent();
                    break;
                case HIDE_REFRESHING_PROGRESS:
                    hideRefreshingProgress();
                    break;
                case INSTALL_INVITATION:
                    installInvitationOrShowLegalRequirements((String) action.component2());
                    break;
                case CLEAR_TOOLBAR_NAVIGATION:
                    clearToolbarNavigationIcon();
                    break;
                case POP_FRAGMENT:
                    popFragmentEventually();
                    break;
                case REMOVE_EVENT_ROW:
                    removeEventRow((PrireRoEvent) action.component2());
                    break;
                case UPDATE_LAYOUT:
                    updateLayout((Boolean) action.component2());
                    break;
                case SHOW_ERROR_DIALOG:
                    showErrorDialog((TPLError) action.component2());
                    break;
                case HIDE_WATERMARK:
                    hideWatermark();
                    break;
                case SHOW_WATERMARK:
                    showWatermark();
                    break;
            }
        });
    }

    @VisibleForTesting
    public void observeEventListData() {
        showRefreshingProgress();
        presenter.getInstalledEvents().observe(
                getViewLifecycleOwner(),
                eventsData -> presenter.installedEventsDataReceived(eventsData, getArguments())
        );
        presenter.getInvitationsEvents().observe(
                getViewLifecycleOwner(),
                eventsData -> presenter.invitationEventsDataReceived(eventsData, getArguments())
        );
    }

    public void observeEventsDataError() {
        presenter.getEventsDataError().observe(getViewLifecycleOwner(),
                tplError -> presenter.eventsDataErrorReceived(tplError));
    }

    /**
     * The back callback is tied to the view lifecycle owner, so it is removed with the view; it is
     * registered here because the view already exists at this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getPrireRoActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        backPressed();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments to be set; if the key is missing, the back icon is shown.
        showBackIcon = getArguments().getBoolean(SHOW_BACK_ICON, true);

        // ViewModelProvider scoped to this fragment, so the same presenter instance survives
        // configuration changes.
        presenter = new ViewModelProvider(this).get(EventListPresenter.class);

        init();

        // Makes the framework call onCreateOptionsMenu, which builds the toolbar menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setToolbarMenu();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Order matters: initAdapter needs recyclerView from initViews, and initListeners needs
        // mAdapter from initAdapter.
        View view = inflateFragmentView(inflater, container, R.layout.fragment_events);
        initViews(view);
        initAdapter();
        initListeners();

        PrireRoApplication instance = PrireRoApplication.getInstance();

        if (instance.getActiveEvent() != null) {
            // Gives the event icon an accessible label with the active event's name.
            currentEventIcon.setContentDescription(instance.getActiveEvent().getEventName());
        }

        showCurrentEvent();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restyles the activity's views, then detaches listeners that capture this fragment so the
        // views no longer reference it.
        getPrireRoActivity().themeViews();

        currentEventCard.setOnClickListener(null);
        currentEventCard.setOnLongClickListener(null);
        filterControls.setListener(null);
        addEventButton.setOnClickListener(null);
        searchBack.setOnClickListener(null);
        searchClose.setOnClickListener(null);
        mAccountsDialogFragment = null;
    }

    @Override
    public void onDialogDismissed() {
        mAccountsDialogFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the presenter the list is no longer on screen; onResume sends the matching
        // viewVisible.
        presenter.viewHidden();
    }

    @Override
    public void onRemoveAccount(MeDoc.AccountType accountType) {
        presenter.removeAccountClicked(accountType);
    }

    @Override
    public void onRemoveEvent(PrireRoEvent eventToRemove) {
        // Used by the accounts dialog, which passes the event directly instead of relying on a
        // long-press selection.
        mEventToRemove = eventToRemove;
        presenter.removeEventClicked(mEventToRemove);
    }

    @Override
    public void onRemoveEventCancel() {
        // User canceled removal, don't do anything
    }

    @Override
    public void onRemoveEventConfirm() {
        // Uses the event stored by the long-press handler before the dialog was shown.
        presenter.removeEventClicked(mEventToRemove);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.viewVisible();
        getPrireRoActivity().dismissPipWithAnimation(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A usage event is recorded on both start and stop.
        AnalyticManager.getInstance().add(new UsageEvent());
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticManager.getInstance().add(new UsageEvent());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        observeEventListData();
        observeEventsDataError();
        observeEventListActions();
    }

    @VisibleForTesting
    public void openPolicyLink(String link) {
        final PrireRoPolicyCreator prireRoPolicyCreator = new PrireRoPolicyCreator(
                getPrireRoActivity(),
                () -> {
                });
        final LegalRequirement legalRequirement = new LegalRequirement();
        legalRequirement.linkLabel = "";
        legalRequirement.link = link;
        prireRoPolicyCreator.openPolicyLink(legalRequirement);
    }

    @Override
    public void popFragmentEventually() {
        PrireRoActivity activity = getPrireRoActivity();
        if (activity != null && activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.themeViews();
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void refreshEventList(@NonNull EventsData eventsData) {
        final List<EventRowInfo> eventRowInfoList = eventsData.getEventsRowInfo();
        final List<InvitationResponse.Category> categories = eventsData
                .getInvitationResponse().categories;

        // The pending filter button is updated before the adapter receives the new rows.
        showTestingFilterEventually(eventRowInfoList);
        mAdapter.refreshEventList(eventRowInfoList, categories);
    }

    @Override
    public void removeEventRow(@NonNull PrireRoEvent eventToRemove) {
        // The row info is rebuilt from the event so the adapter can find the matching row; an open
        // accounts dialog removes its own view for the event too.
        mAdapter.removeEvent(EventAdapter.preCalculateRowInfoForEvent(eventToRemove));
        if (mAccountsDialogFragment != null && mAccountsDialogFragment.isShowing()) {
            mAccountsDialogFragment.removeEventRowView(eventToRemove);
        }
    }

    public void search(String query) {
        mAdapter.search(query);
        // Jumps to the top so the first match is visible.
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    public void setLayoutManager() {

        // Two columns on tablets, one on phones.
        final int numberOfColumns = PrireRoApplication.getInstance().isTablet() ? 2 : 1;
        layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // cells take a single column, all other rows the full width
                if (mAdapter.getItemViewType(position) == EventAdapter.TYPE_CELL) {
                    return 1;
                }
                return numberOfColumns;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void showCurrentEvent() {
        // A null row info means there is no event to show, so the card is hidden and the app bar
        // collapses.
        final EventRowInfo rowInfo = EventAdapter
                .preCalculateRowInfoForEvent(PrireRoApplication.getInstance().getActiveEvent());

        if (rowInfo == null) {
            hideCurrentEvent();
            return;
        }

        currentEventLayout.setVisibility(View.VISIBLE);

        ImageLoader.displayImageWithPlaceHolder(
                PrireRoNode.eventIconUrl(
                        rowInfo.event.getNodeUrl() + "/api/v1/",
                        rowInfo.event.getEventId()),
                currentEventIcon,
                R.drawable.event_placeholder);

        currentEventName.setText(rowInfo.title);

        DateTimeFormatter fmt = DateTimeFormat.shortDate();
        String dateText = "";
        // Dates appear only when both start and end are known; they print as "start - end" in the
        // locale's short date format. The event's own time zone is applied when it has one, so
        // dates do not shift to the device zone.
        if (rowInfo.eventStart != PrireRoEvent.UNKNOWN_DATE_TIME &&
                rowInfo.eventEnd != PrireRoEvent.UNKNOWN_DATE_TIME) {
            if (rowInfo.eventTimeZone != null) {
                fmt = fmt.withZone(rowInfo.eventTimeZone);
            }
            dateText = fmt.print(rowInfo.eventStart) + " - " + fmt.print(rowInfo.eventEnd);
        }
        currentEventDates.setText(dateText);

        String locationText = "";
        // The city is read from the description's venue map; any failure along the way, such as no
        // description, a venue of another type or a non-string city, is logged and leaves the
        // location empty.
        try {
            LinkedHashMap<String, Object> venueMap =
                    (LinkedHashMap) rowInfo.event.getEventDescription().get("venue");
            locationText = (String) venueMap.get("city");
        } catch (Exception e) {
            Timber.e("Couldn't get venue location");
        }
        currentEventLocation.setText(locationText);

        // Expands the app bar with animation so the card is visible.
        appBarLayout.setExpanded(true, true);
    }

    @Override
    public void showErrorDialog(@NonNull TPLError tplError) {
        ErrorUiNotifier.showDialogBundled(tplError.getUiErrorCode(), tplError.getI18nKey());
    }

    @VisibleForTesting
    public void showLegalDocumentButtonIfNeeded(String eventListLegalDocumentUrl) {
        // The item is visible exactly when the URL is non-empty.
        if (eventListLegalDocumentUrl.isEmpty()) {
            legalButton.setVisible(false);
        } else {
            legalButton.setVisible(true);
        }
    }

    @Override
    public void showRefreshingProgress() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void showWatermark() {
        watermark.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the sync screen for the chosen event, using NavigationUtils' pop-to-root options for
     * the navigation.
     */
    @Override
    public void switchEvent(@NonNull PrireRoEvent rowInfoEvent) {
        NavDirections direction;
        direction = SyncFragment.syncFragmentDirections(rowInfoEvent, null, null, null);
        NavHostFragment.findNavController(this).navigate(
                direction,
                NavigationUtils.popToNavRootOptions());
    }

    @Override
    public void updateLayout(boolean showNoInstance) {
        if (showNoInstance) {
            hideCurrentEvent();
            recyclerView.setVisibility(View.GONE);
            noInstanceMessage.setVisibility(View.VISIBLE);
            if (searchButton != null) {
                searchButton.setVisible(false);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noInstanceMessage.setVisibility(View.GONE);
            if (searchButton != null) {
                searchButton.setVisible(true);
            }
        }
    }
}
