/*
 * Runs the loading screen for an event activation. A SyncViewModel is built from this fragment's
 * arguments and emits SyncEvent actions, which are observed in onCreateView and handled by type in
 * manageSyncAction: progress text, error and blocker dialogs, and the finish step. When loading
 * completes, the home NavDoc is found either through the configured home data source, merged with
 * any local copy, or from a fixed default id; it is then added to the navigation graph and opened.
 * Before-start URIs of the active event run one at a time, and each completion sends a local
 * "before_start_executed" broadcast that starts the next. Receivers and the lifecycle listener are
 * registered in onCreate and onResume and released in onDestroy and onPause.
 */
package com.prirero.android.fragments.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.BundleKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.material.snackbar.Snackbar;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.dialogs.BlockerDialog;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.eventlist.data.EventListRepository;
import com.prirero.android.eventlist.handler.EventListHandlerImpl;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.sync.data.ActivationStatsSync;
import com.prirero.android.fragments.sync.data.BlockersSync;
import com.prirero.android.fragments.sync.data.DownloadingProgressSync;
import com.prirero.android.fragments.sync.data.ErrorSync;
import com.prirero.android.fragments.sync.data.ProcessingProgressSync;
import com.prirero.android.fragments.sync.data.SyncEvent;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.fragments.sync.task.ReloadThemeTask;
import com.prirero.android.functions.RxCache;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.EventHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.models.ActivationPlus;
import com.prirero.android.models.ActivationStats;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.modules.watermark.WatermarkViewModel;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.pushtoken.PushTokenManager;
import com.prirero.android.receivers.ConnectivityChangedReceiver;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import timber.log.Timber;

/**
 * Loading screen shown while the data of an event is downloaded and processed.
 */
public class SyncFragment extends CoreFragment implements BlockerDialog.BlockerDialogListener {

    /**
     * Argument key for the invitation flag; syncFragmentBundle stores the Boolean from SyncParams,
     * or null when no params are given.
     */
    public static final String IS_INVITATION = "is_invitation";
    /**
     * Scale of the progress bar: progress is computed as current * 100 / total.
     */
    public static final long PROGRESSBAR_MAX_VALUE = 100;
    /**
     * True when the activation uses a PAX field or the sync was opened from the event list.
     */
    public static final String OPEN_FROM_LOGIN_SCREEN_ARG = "open_from_login_screen";
    public static final String NAV_NAME = "instantiation_nav";
    /**
     * Name passed to the open and close screen breadcrumbs in onStart and onStop.
     */
    private static final String BREAD_CRUMB_NAME = "event data loading";
    private static final String TAG = SyncFragment.class.getSimpleName();
    /**
     * If we had background the app while activation
     */
    private boolean appWasBackgrounded = false;
    /**
     * Wrapper around the inflated layout, created in onCreateView; the snackbar code,
     * manageSyncAction and the theme receiver all dereference it, so they assume the view has been
     * created.
     */
    private SyncFragmentView view;
    /**
     * Each "before_start_executed" broadcast runs the next before-start URI, so the queue drains
     * one entry per completion; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver beforeStartExecutedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            safelyExecuteBeforeStartNav();
        }
    };
    /**
     * Indefinite offline snackbar, kept so it can be dismissed on reconnect or when the home
     * screen is loaded.
     */
    private Snackbar snackbar;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes only update the
     * snackbar while the fragment is resumed.
     */
    protected ConnectivityChangedReceiver connectivityChangedReceiver = new ConnectivityChangedReceiver(new ConnectivityChangedReceiver.ConnectivityChangeListener() {
        @Override
        public void onConnected() {
            hideConnectivitySnackbar();
        }

        @Override
        public void onDisconnected() {
            checkConnectionAndShowSnackbar();
        }
    });
    /**
     * Registered as application-wide activity lifecycle callbacks; any activity stopping during
     * the sync sets the flag that saveActivationStatsDoc records.
     */
    protected AppHelper.ActivityVisibleListener activityVisibleListener = new AppHelper.ActivityVisibleListener() {
        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            appWasBackgrounded = true;
        }
    };
    /**
     * Created in onCreate; on a theme update broadcast it re-themes the sync views.
     */
    private BroadcastReceiver themeUpdateReceiver;
    private SyncViewModel syncViewModel;
    /**
     * Blockers from the latest SHOW_BLOCKERS event, shown one dialog at a time by index.
     */
    private List<BlockersInfo.Blocker> blockers;

    /**
     * Does nothing while online; offline it shows an indefinite snackbar whose text depends on the
     * state of the active event.
     */
    private void checkConnectionAndShowSnackbar() {
        if (!NetworkHelper.isOnline()) {
            PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
            // A missing active event or an unfinished initial load picks the "finish activation"
            // text; an already loaded event picks the "update" text.
            boolean isFromLogout = prireRoApplication.getActiveEvent() == null || !prireRoApplication.getActiveEvent().isInitialLoadCompleted();
            String message = isFromLogout ? TrHelper.getInstance().find("instantiation.connect_to_finish_activation") : TrHelper.getInstance().find("instantiation.connect_to_update");
            snackbar = Snackbar.make(view.getView(), message, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        }
    }

    /**
     * Executes the next before-start URI of the active event.
     */
    private void executeBeforeStartNav() {
        PrireRoApplication instance = PrireRoApplication.getInstance();
        if (instance.getActiveEvent() == null) {
            return;
        }
        // Runs a step only when the manifest has an activation flow and before-starts remain;
        // otherwise the event is marked as having executed all of them.
        if (instance.getActiveEvent().getEventManifest().getActivationFlow() != null && instance.getActiveEvent().getBeforeStarts() != null && !instance.getActiveEvent().getBeforeStarts().isEmpty()) {
            // Cleared while a step is in progress, so the flag is true only once the list is
            // exhausted or not applicable.
            instance.getActiveEvent().setBeforeStartExecuted(false);
            // Removing the head means each URI runs once, and the list shrinks until a later call
            // reaches the else branch.
            String rawBeforeStartUri = instance.getActiveEvent().getBeforeStarts().remove(0);
            RenderValues values = new RenderValues();
            // The raw URI is a Mustache template rendered with fresh RenderValues before it is
            // parsed into a function.
            String beforeStartUri = MustacheHelper.execute(rawBeforeStartUri, values);
            PrireRoUri uri = PrireRoUri.parse(beforeStartUri, true);
            PrireRoFunction function = uri.getFunction();
            function.execute(this);
            // Functions without a UI report completion right away, so the next before-start can be executed.
            if (function.isBeforeStartFunctionWithoutUi()) {
                Intent intent = new Intent("before_start_executed");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        } else {
            instance.getActiveEvent().setBeforeStartExecuted(true);
        }
    }

    private void hideConnectivitySnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * it try to execute a launcher script to know where load home or just open the default home
     */
    @SuppressLint("CheckResult")
    private void loadHome() {
        // Returns early when the fragment is not attached to its activity, which the home config
        // registration needs.
        if (getPrireRoActivity() == null) {
            return;
        }
        PrireRoApplication instance = PrireRoApplication.getInstance();
        hideConnectivitySnackbar();
        PrireRoEvent event = instance.getActiveEvent();
        if (event == null) {
            return;
        }

        ConfigDocument.FunctionalityConfig homeConfig = event.getConfigDoc().getHomeConfig();

        // A missing or disabled home config goes straight to the default home nav doc.
        if (homeConfig != null && homeConfig.getEnabled()) {
            // listen to the reload triggers of the home data source
            getPrireRoActivity().registerForHomeConfigChanges(homeConfig.getDataSource().getReloadTriggers());

            SourceLoader sourceLoader = SourceLoader.forDataSource(homeConfig.getDataSource(), "home");

            // The pipeline loads the source on an io thread, merges it with the local doc,
            // converts it to a NavDoc and passes it through the RxCache transformer keyed "home",
            // then delivers it on the main thread; any error left falls back to
            // selectHomeFragment.
            sourceLoader.load(new TypeReference<Map<String, Object>>() {
            })
                    .subscribeOn(Schedulers.io())
                    .map(map -> {
                        // If the data source has an ID then merge with any local NavDoc in a
                        // Ui-ready single map.
                        String homeId = CouchTyper.toString(map.get("_id"));
                        // With an empty id string there is no local doc to look up, so the source
                        // map is used as it is.
                        if (homeId.isEmpty()) {
                            return map;
                        }

                        PrireRoDatabase database = instance.getActiveEvent().getEventDatabase();
                        Map<String, Object> uiDoc = new HashMap<>();
                        try {
                            // If the lookup throws, uiDoc stays an empty HashMap, so only the
                            // source map's entries end up in the result.
                            uiDoc = database.get(Map.class, homeId);
                        } catch (DatabaseOperationException e) {
                            Timber.w(e, "DatabaseOperationException during loading of home-launcher");
                        }

                        // Any selected NavDoc may or may not be available in the local copy.
                        uiDoc.putAll(map);
                        return uiDoc;
                    })
                    .subscribeOn(Schedulers.computation())
                    .map(data -> ObjectMapperFactory.getObjectMapper().convertValue(data, NavDoc.class))
                    .compose(RxCache.Activation.readCacheIfFail("home"))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::openHomeFragment,
                            homeLauncherError -> {
                                // The error is logged and the default home nav doc is opened
                                // instead.
                                PrireRoLog.e(TAG, "Unable to executes appscript home launcher", homeLauncherError);
                                selectHomeFragment();
                            });
        } else {
            selectHomeFragment();
        }
    }

    @SuppressLint("CheckResult")
    private void loadHomeDocAndShowHomeFragment(String homeDocId) {
        // A null id returns without loading or navigating.
        if (homeDocId == null) {
            return;
        }
        // Reads the NavDoc from the active event's reactive database on a computation thread and
        // hands it to onHomeFragmentLoaded on the main thread.
        PrireRoApplication.getInstance().getActiveEvent().getRxDatabase().getR(NavDoc.class, homeDocId)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onHomeFragmentLoaded,
                        throwable -> {
                            Timber.e(throwable, "Home doc is missing in the db");
                            // A missing home doc shows error 1601 with a no-retry message key, and
                            // no navigation happens.
                            showErrorDialog(1601, "instantiation.activation_assistance_noretry");
                        });
    }

    /**
     * The casts in each case assume the event's subclass matches its type, for example a
     * DownloadingProgressSync for DOWNLOADING_PROGRESS.
     */
    private void manageSyncAction(SyncEvent syncEvent) {
        switch (syncEvent.getType()) {
            // The first event checks connectivity, reloads the theme, hides the bottom navigation
            // and starts the before-start chain; sponsors start only when the event theme's
            // default section has a "sponsors" entry.
            case EVENT_LOADING:
                checkConnectionAndShowSnackbar();
                reloadTheme();
                removeBottomBar();
                safelyExecuteBeforeStartNav();
                if (ThemeHelper.getInstance().getEventTheme().getDefault().get("sponsors") != null) {
                    view.startSponsors();
                }
                break;

            case DOWNLOADING_PROGRESS:
                String textDownload = TrHelper.getInstance().findBundled("general.downloading_data");
                int currentDownload = ((DownloadingProgressSync) syncEvent).getCurrent();
                int totalDownload = ((DownloadingProgressSync) syncEvent).getTotal();
                // Builds text such as the localized label followed by "3/12".
                String percentTextDownload = textDownload + " " + currentDownload + "/" + totalDownload;
                view.setLoadingText(percentTextDownload);
                // PROGRESSBAR_MAX_VALUE is a long, so the product is computed in long before
                // dividing: current 3 and total 12 give 300 / 12 = 25.
                view.setProgress((int) (currentDownload * PROGRESSBAR_MAX_VALUE / totalDownload));
                break;

            case PROCESSING_PROGRESS:
                String textProcess = TrHelper.getInstance().findBundled("general.processing_data");
                int currentProcess = ((ProcessingProgressSync) syncEvent).getCurrent();
                int totalProgress = ((ProcessingProgressSync) syncEvent).getTotal();
                String percentTextProcess = textProcess + " " + currentProcess + "/" + totalProgress;
                view.setLoadingText(percentTextProcess);
                // Integer division truncates: current 7 and total 8 give 700 / 8 = 87.
                view.setProgress((int) (currentProcess * PROGRESSBAR_MAX_VALUE / totalProgress));
                break;

            case START_ACTIVATION:
                String activatingProcess = TrHelper.getInstance().findBundled("instantiation.activating");
                view.setLoadingText(activatingProcess);
                view.showProgressBar();

                break;

            case ERROR:
                int errorCode = ((ErrorSync) syncEvent).getErrorCode();
                String message = ((ErrorSync) syncEvent).getMessage();
                // The error dialog is shown, then the sync screen is popped off the back stack.
                showErrorDialog(errorCode, message);
                NavHostFragment.findNavController(this).popBackStack();

                break;

            case EVENT_LOADING_COMPLETE:
                // The theme is reloaded again before home is resolved, then loadHome picks the
                // home doc.
                reloadTheme();
                loadHome();
                break;

            case SAVE_ACTIVATION_STATS:
                ActivationStatsSync syncEventStats = (ActivationStatsSync) syncEvent;
                // Durations are passed through unchanged and stored with the other activation
                // details.
                saveActivationStatsDoc(syncEventStats.getKickbackDuration(), syncEventStats.getReplicationDuration(), syncEventStats.getViewCalculationDuration());
                break;

            case SHOW_BLOCKERS:
                // Stored so onBlockerAgreed can walk the list; the dialog chain starts at index 0.
                this.blockers = ((BlockersSync) syncEvent).getBlockers();
                showBlockerDialog(0);

                break;
            default:
                break;
        }

    }

    /**
     * Adds the home destination, navigates to it and runs the start-with action of the active event.
     */
    private void onHomeFragmentLoaded(NavDoc homeDoc) {
        PrireRoApplication instance = PrireRoApplication.getInstance();
        NavController navController = NavigationUtils.retrieveNavController();
        // Without a NavController nothing happens, including the start-with action and the push
        // token creation.
        if (navController != null) {
            // The home destination is added to the graph first, so the following navigate call has
            // a destination for homeDirections to reach.
            NavigationUtils.addHomeDestination(navController.getNavigatorProvider(),
                    navController.getGraph(),
                    homeDoc);

            navController.navigate(
                    NavigationUtils.homeDirections(homeDoc),
                    NavigationUtils.popToNavRootOptions());

            // The start-with action runs only for events with an activation flow and a non-empty
            // action; it is rendered through Mustache, parsed and executed with this fragment as
            // host.
            if (instance.getActiveEvent() != null && instance.getActiveEvent().getEventManifest().getActivationFlow() != null) {
                String action = instance.getActiveEvent().getStartWith();
                if (!(TextUtils.isEmpty(action))) {
                    RenderValues values = new RenderValues();
                    String actionParsed = MustacheHelper.execute(action, values);
                    PrireRoUri prireRoUri = PrireRoUri.parse(actionParsed);
                    PrireRoFunction prireRoFunction = prireRoUri.getFunction();
                    prireRoFunction.execute(this);
                }
            }

            // After navigation the active event is reported through EventHelper, and a push token
            // is created for the application.
            EventHelper.informActiveEvent(instance.getActiveEvent());

            PushTokenManager.INSTANCE.createPushToken(instance);
        }
    }

    /**
     * Leaves a breadcrumb and opens the home screen.
     */
    private void openHomeFragment(NavDoc homeDoc) {
        ReportingUtils.leaveBreadcrumb("opening screen " + homeDoc.getBreadcrumbName());
        onHomeFragmentLoaded(homeDoc);
    }

    /**
     * Observes invitation events with the activity as lifecycle owner and passes each result to
     * the handler's purge, with a null first argument; called from onDestroyView.
     */
    private void purgeInstalledInvitationEvents() {
        new EventListRepository()
                .fetchInvitationEventsData()
                .observe(getPrireRoActivity(),
                        invitationEvents ->
                                EventListHandlerImpl
                                        .INSTANCE
                                        .purgeInstalledInvitationEvents(null, invitationEvents));
    }

    /**
     * Reloads the theme of the active event in the background.
     */
    private void reloadTheme() {
        if (PrireRoApplication.getInstance().getActiveEvent() == null) {
            return;
        }
        // Runs ReloadThemeTask with an empty event array; skipped when there is no active event.
        new ReloadThemeTask().execute(new PrireRoEvent[0]);
    }

    private void removeBottomBar() {
        if (getPrireRoActivity() != null) {
            getPrireRoActivity().removeBottomNav();
        }
    }

    /**
     * Waits for a visible activity. When the app lock is enabled but not yet set, it asks for the
     * set-lock screen and defers the before-start until that is dismissed; otherwise it runs the
     * step directly. Both EVENT_LOADING and every "before_start_executed" broadcast pass through
     * this check.
     */
    private void safelyExecuteBeforeStartNav() {
        AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {
            if (AppLockManager.getInstance().isLockEnabled() && !AppLockManager.getInstance().isLockSet()) {
                AppLockManager.getInstance().fetchLockCommand(LockCommand.SHOW_SET_LOCK, fragmentManager);
                AppLockManager.getInstance().registerSetLockDismissedListener(this::executeBeforeStartNav);
            } else {
                executeBeforeStartNav();
            }
        });
    }

    /**
     * Fills ActivationStats from the active event (person id, activation uuid), the given
     * durations, the current network class and the background flag, then saves it asynchronously
     * in the event database; it assumes an active event exists.
     */
    private void saveActivationStatsDoc(Integer kickbackDuration, Integer replicationDuration, Integer viewCalculationDuration) {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        ActivationStats statsDoc = new ActivationStats();
        statsDoc.fpOwner = event.getPersonId();
        statsDoc.eventUuid = event.getActivationUuid();
        statsDoc.setDurations(kickbackDuration, replicationDuration, viewCalculationDuration);
        statsDoc.networkType = NetworkHelper.getNetworkClass();
        statsDoc.appWasBackgrounded = appWasBackgrounded;
        event.getEventDatabase().createAsync(statsDoc);
    }

    /**
     * Opens the default home nav doc, depending on whether home blocks are configured.
     */
    private void selectHomeFragment() {
        // When home blocks are configured the doc id is "nav_home"; otherwise it is "nav_home1".
        if (PrireRoApplication.getInstance().getActiveEvent().getEventManifest().getHomeBlocksConfig() != null) {
            loadHomeDocAndShowHomeFragment("nav_home");
        } else {
            loadHomeDocAndShowHomeFragment("nav_home1");
        }
    }

    /**
     * cpt indexes into blockers and is passed to the dialog so the listener callback returns it;
     * the dialog cannot be cancelled, so the user must agree or decline.
     */
    private void showBlockerDialog(int cpt) {
        BlockersInfo.Blocker blocker = blockers.get(cpt);
        Bundle arguments = new Bundle();
        arguments.putString("title", blocker.getTitle());
        arguments.putString("message", blocker.getMessage());
        arguments.putString("cancel_button_text", blocker.getCancelButtonText());
        arguments.putString("next_button_text", blocker.getNextButtonText());
        arguments.putInt("cpt", cpt);

        BlockerDialog dialog = BlockerDialog.newInstance(arguments);
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "activation_blocker_dialog");
    }

    private void showErrorDialog(int code, String errorMessage) {
        ErrorUiNotifier.showDialog(code, errorMessage);
    }

    /**
     * Show or Hide Watermark Layout depending on the watermark state of the active event
     */
    private void showOrHideWatermark() {
        // The state comes from a WatermarkViewModel over the active event; states other than GONE
        // and VISIBLE leave the activity's watermark view unchanged.
        WatermarkViewModel watermarkViewModel = new WatermarkViewModel(PrireRoApplication.getInstance().getActiveEvent());
        WatermarkViewModel.WatermarkState state = watermarkViewModel.getState();
        View v = getPrireRoActivity().findViewById(R.id.watermark);
        switch (state) {
            case GONE:
                v.setVisibility(View.GONE);
                break;
            case VISIBLE:
                v.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the arguments: the pending event, activation code, fullscreen true, the invitation
     * flag and the open-from-login flag are always present, and the PAX label and value only when
     * activationPlus is given, so seven entries is the most.
     */
    @NonNull
    private static Bundle syncFragmentBundle(@Nullable PrireRoEvent pendingEvent,
                                             @Nullable String activationCode,
                                             @Nullable SyncParams syncParams,
                                             @Nullable ActivationPlus activationPlus) {
        List<Pair<String, Object>> pairList = new ArrayList<>(7);
        pairList.add(new Pair<>("pending_event_arg", pendingEvent));
        pairList.add(new Pair<>("activation_code_arg", activationCode));
        pairList.add(new Pair<>("fullscreen", true));
        if (activationPlus != null) {
            pairList.add(new Pair<>("pax_field_label_arg", activationPlus.getPaxField()));
            pairList.add(new Pair<>("pax_field_value_arg", activationPlus.getPaxValue()));
        }
        pairList.add(new Pair<>(IS_INVITATION, syncParams != null ? syncParams.isInvitation() : null));
        // Example: no activationPlus but syncParams opened from the event list gives true;
        // activationPlus and syncParams both null give false.
        boolean isOpenFromLoginScreen = activationPlus != null || (syncParams != null && syncParams.isOpenedFromTheEventList());
        pairList.add(new Pair<>(OPEN_FROM_LOGIN_SCREEN_ARG, isOpenFromLoginScreen));

        // bundleOf takes vararg Pairs, so the list is converted to an array.
        return BundleKt.bundleOf((Pair[]) pairList.toArray(new Pair[]{}));
    }

    /**
     * Returns an action to to_fragment_sync whose bundle is built once, when the object is
     * created, so repeated getArguments calls return the same Bundle.
     */
    public static NavDirections syncFragmentDirections(@Nullable PrireRoEvent pendingEvent,
                                                       @Nullable String actCode,
                                                       @Nullable SyncParams syncParams,
                                                       @Nullable ActivationPlus activationPlus) {
        return new NavDirections() {
            private final Bundle bundle = syncFragmentBundle(pendingEvent, actCode, syncParams, activationPlus);

            @NonNull
            @Override
            public Bundle getArguments() {
                return bundle;
            }

            @Override
            public int getActionId() {
                return R.id.to_fragment_sync;
            }
        };
    }

    /**
     * On the last blocker the view model is told all were agreed; otherwise the next dialog opens.
     * With three blockers, agreeing at index 2 calls blockersAgreed.
     */
    @Override
    public void onBlockerAgreed(int cpt) {
        if (cpt == blockers.size() - 1) {
            syncViewModel.blockersAgreed();
        } else {
            showBlockerDialog(cpt + 1);
        }
    }

    @Override
    public void onBlockerNotAgreed() {
        // Declining any blocker leaves the sync screen by popping the back stack.
        NavHostFragment.findNavController(this).popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event theme is reset here, before EVENT_LOADING reloads the theme for the event
        // being synced.
        ThemeHelper.getInstance().resetEventTheme();

        hasToolbar = false;

        // These local receivers live for the whole fragment and are unregistered in onDestroy, so
        // unlike the connectivity receiver they still react while paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                beforeStartExecutedReceiver,
                new IntentFilter("before_start_executed")
        );
        this.themeUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                view.reThemeViews();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                this.themeUpdateReceiver,
                new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION")
        );

        // Registered on the application so stops of any activity are seen; removed in onDestroy.
        PrireRoApplication.getInstance().registerActivityLifecycleCallbacks(activityVisibleListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateThemedView(
                container,
                inflater,
                R.layout.fragment_sync,
                android.R.style.Theme_Black_NoTitleBar,
                false
        );
        PrireRoApplication application = PrireRoApplication.getInstance();

        // The view model is scoped to this fragment, and its factory gets the arguments built by
        // syncFragmentBundle.
        syncViewModel = new ViewModelProvider(
                this,
                new SyncViewModel.Factory(application, getServiceManager(), getArguments())
        ).get(SyncViewModel.class);

        // An event is handled only when getContentIfNotHandled yields content; otherwise it is
        // logged as already handled, which keeps a re-delivered LiveData value from running twice.
        syncViewModel.getSyncActions().observe(getViewLifecycleOwner(), syncEvent -> {
            if (syncEvent.getContentIfNotHandled() != null) {
                manageSyncAction(syncEvent);
            } else {
                PrireRoLog.v(
                        "SyncFragment",
                        "getSyncActionsIfNotHandled - Current action has been handled: " + syncEvent.getType());
            }
        });

        // The wrapper is set before returning, and LiveData only delivers once the view lifecycle
        // starts, so manageSyncAction finds it in place.
        this.view = new SyncFragmentView(this, view);
        return this.view.getView();
    }

    @Override
    public void onDestroy() {
        // The view wrapper is released before the receivers and the lifecycle listener are
        // unregistered.
        this.view.destroyView();

        PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.themeUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.beforeStartExecutedReceiver);
        prireRoApplication.unregisterActivityLifecycleCallbacks(this.activityVisibleListener);
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // On view teardown, installed invitation events are purged and the activity's watermark
        // visibility is updated for the active event.
        purgeInstalledInvitationEvents();
        showOrHideWatermark();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Matches the registration in onResume.
            getActivity().unregisterReceiver(connectivityChangedReceiver);
            // The keyboard is hidden only when neither the app lock nor the event lock is enabled.
            if (!AppLockManager.getInstance().isLockEnabled() && !EventLockManager.getInstance().isLockEnabled()) {
                DeviceHelper.hideKeyboard(getActivity(), view.getView());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getPrireRoActivity() != null) {
            IntentFilter filter = new IntentFilter();
            // Listens for the system connectivity broadcast, which drives the offline snackbar.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            getPrireRoActivity().registerReceiver(connectivityChangedReceiver, filter);

            if (getPrireRoActivity().getSupportActionBar() != null) {
                // The action bar is hidden while the loading screen is resumed.
                getPrireRoActivity().getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the close breadcrumb in onStop, both under BREAD_CRUMB_NAME.
        ReportingUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME);
    }

    @Override
    public void onStop() {
        ReportingUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStop();
    }
}
