/*
 * Abstract base for a screen driven by a serialized nav doc. In onCreate it restores the doc,
 * renders its title and registers a local-broadcast reload receiver built from the doc's reload
 * triggers. It also runs the doc's onLoad script, and the onAppear and onDisappear scripts follow
 * in onStart and onStop. Navigation bar actions become toolbar menu items, and each item runs a
 * JavaScript file through the app script executor. Between onStart and onStop a theme broadcast
 * re-themes the view, and analytics nav and home events are recorded at both ends. Subclasses
 * supply onReloadTriggered and may add parameters to actions.
 */
package com.prirero.android.fragments;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.ToolbarHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.actions.NavigationBarAction;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.HomeEvent;
import com.prirero.android.utils.analytics.events.NavEvent;
import com.prirero.android.utils.image.ImageLoader;

import io.reactivex.observers.DisposableSingleObserver;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Base fragment for screens backed by a nav doc.
 */
public abstract class NavFragment<ND extends NavDoc, V extends NavFragmentView> extends CoreFragment {

    /**
     * Set in onCreate from saved state or the "nav_doc" argument, or through setNavDoc, and
     * written back under the same key in onSaveInstanceState.
     */
    protected ND navDoc;

    protected V navView;
    /**
     * When true, onDestroy sends a local "before_start_executed" broadcast; it is read from the
     * "is_before_start" argument only on first creation, or set through setBeforeStart.
     */
    protected boolean isBeforeStart = false;

    /**
     * Stored and returned unchanged by setParameters and getParameters; no other code here reads
     * it.
     */
    protected Map<String, Object> mParams;

    /**
     * Rendered once in onCreate from the doc's mustache title with empty render values; setTitle
     * uses a single space when it is null.
     */
    protected String title;
    /**
     * Bound to the application instance, so registerReloadTriggers and unregisterFromChanges
     * always talk to the same manager for updateReceiver.
     */
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
    /**
     * Created in registerReloadTriggers during onCreate and released in onDestroy, so reloads keep
     * arriving while the fragment is stopped.
     */
    protected BaseAppReloadReceiver updateReceiver;
    /**
     * A new receiver is made on each onStart and unregistered in onStop, so at most one is
     * registered while the fragment is started.
     */
    protected BroadcastReceiver themeUpdateReceiver;

    @NonNull
    private NavDoc.LifecycleAppScripts getLifecycleAppScripts() {
        return navDoc.getLifecycleAppScripts();
    }

    public NavFragment() {
        super();
    }

    public NavFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Protected so a subclass can supply a different executor; all lifecycle scripts and
     * navigation actions go through it.
     */
    @NonNull
    protected AsExecutor getAsExecutor() {
        return AppScriptRunner.getExecutor();
    }

    /**
     * Lets subclasses add their own parameters to a navigation action.
     */
    protected void addParamsToNavigationAction(String actionKey, Map<String, Object> params) {}

    private void runAppScriptIfAny(@Nullable AppScriptInfo appScriptInfo) {

        // A null entry means the doc defines no script for that lifecycle point, so nothing is
        // run.
        if (appScriptInfo == null) return;

        getAsExecutor().runScript(appScriptInfo);
    }

    /**
     * Perform action when the action button contains the 'action' feature.
     *
     * @param action the action to perform
     */
    private void handleNavigationAction(NavigationBarAction action) {

        // An action without a script path does nothing, and taps while a previous run of the same
        // action is still executing are ignored, so a double tap starts the script only once.
        if (TextUtils.isEmpty(action.getJsPath()) || action.isExecuting()) return;

        // The flag is cleared on every exit path: script success, script error, or an IOException
        // while reading the source.
        action.setExecuting(true);

        try {
            // A fresh map per run holds the action's own params first; the subclass hook then adds
            // entries and can overwrite them for the same key.
            Map<String, Object> params = new HashMap<>();

            if (action.getParams() != null) params.putAll(action.getParams());
            if (!TextUtils.isEmpty(action.getActionKey())) addParamsToNavigationAction(action.getActionKey(), params);

            String jsCode = AppScripts.INSTANCE.getJsSourceCode(action.getJsPath());

            // The returned disposable is not kept; the observer only logs errors and clears the
            // executing flag.
            getAsExecutor().performScript(jsCode, params, action.getJsPath()).subscribeWith(new DisposableSingleObserver<Object>() {
                @Override
                public void onSuccess(@NonNull Object aVoid) {
                    action.setExecuting(false);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    Timber.e(e);
                    action.setExecuting(false);
                }
            });

        } catch (IOException ex) {
            Timber.e(ex);
            action.setExecuting(false);
        }
    }

    /**
     * Maps the doc's decoration string to a decoration style, each constant keeping its lowercase
     * key.
     */
    public enum DecorationType implements Serializable {
        PlainDecoration("plain"),
        IndexedDecoration("index"),
        GroupedDecoration("grouped");

        String decorationType;

        DecorationType(String decorationType) {
            this.decorationType = decorationType;
        }

        /**
         * Matching ignores case, and null or unknown values fall back to plain; for example
         * "INDEX" gives IndexedDecoration and "tiles" gives PlainDecoration.
         */
        public static DecorationType fromString(String val) {
            if (val != null) {
                DecorationType[] all = DecorationType.values();
                for (DecorationType rv : all) {
                    if (val.equalsIgnoreCase(rv.decorationType)) {
                        return rv;
                    }
                }
            }
            return DecorationType.PlainDecoration;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the key rather than the constant name, so fromString(x.toString()) gives
            // back x for each constant.
            return decorationType;
        }
    }

    /**
     * Return the navDoc associated with this Nav Fragment.
     */
    public ND getNavDoc() {
        return navDoc;
    }


    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @Override
    public JsonNode getNavThemeDirectives() {
        // setNavMenu reads the navigation bar title font colour from this per-doc theme node to
        // tint icons.
        return ThemeHelper
                .getInstance()
                .getEventTheme()
                .getNav(navDoc);
    }

    protected void setNavDoc(ND navDoc) {
        this.navDoc = navDoc;
    }

    @Nullable
    protected V getNavView() {
        return navView;
    }

    public void setNavView(V navView) {
        this.navView = navView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments, so a recreated fragment uses the doc stored
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            navDoc = (ND) savedInstanceState.get("nav_doc");
        } else if (getArguments() != null) {
            navDoc = (ND) getArguments().get("nav_doc");
            isBeforeStart = getArguments().getBoolean("is_before_start", false);
        }
        if(navDoc!= null) title = MustacheHelper.execute(navDoc.getTitle(), new RenderValues());

        // Reload registration happens here and is undone only in onDestroy, so it spans the whole
        // fragment life rather than the view's.
        registerReloadTriggers();
        // This must run before onStart, because the start and stop tracking and the data source
        // load tracking all use analyticsNavEvent.
        initAnalyticsTracking();

        this.runAppScriptIfAny(this.getLifecycleAppScripts().getOnLoad());

        // Fullscreen and a gone toolbar are reversed in onDestroyView, which clears the flag and
        // shows the support action bar.
        if (navDoc != null && navDoc.isTopBarHidden()) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }

        // See providesOptionsMenu: the menu is requested only when the doc has navigation bar
        // actions or toolbar entries.
        setHasOptionsMenu(providesOptionsMenu());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setNavMenu();
        // Toolbar entries go into the view's button_container only when the view already exists
        // and contains one.
        final ViewGroup buttonContainer = getView() != null ? getView().findViewById(R.id.button_container) : null;
        if (buttonContainer != null) ToolbarHelper.setupToolbar(navDoc, new RenderValues(), buttonContainer, this);
    }

    protected void setNavMenu() {
        if (toolbar != null) {
            final Menu menu = toolbar.getMenu();
            final ArrayList<NavigationBarAction> actions = navDoc.getNavigationBarActions();
            if (actions.isEmpty()) return;

            // The loop index is used as the menu order, so items keep the doc's order even though
            // icon items are added later, when their image load completes.
            for (int i = 0; i < actions.size(); i++) {
                final NavigationBarAction action = actions.get(i);
                final String iconUrl = action.getIconUrl();
                // Actions without an icon URL get a plain text item at once.
                if (TextUtils.isEmpty(iconUrl)) {
                    MenuItem item = menu.add(Menu.NONE, Menu.NONE, i, action.getTitle());
                    item.setOnMenuItemClickListener(item1 -> {
                        handleNavigationAction(action);
                        return true;
                    });
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    // Icon items are created inside the load callback, so they appear only after
                    // loading finishes; the drawable may be null and is set as given.
                    final int sequence = i;
                    ImageLoader.loadImageAsync(iconUrl, toolbar.getContext(), new ImageLoader.ImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(@Nullable Drawable drawableResult) {
                            final Application app = PrireRoApplication.getInstance();
                            MenuItem item = menu.add(Menu.NONE, Menu.NONE, sequence, action.getTitle());

                            LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View icon = inflater.inflate(R.layout.navigation_menu_item, null);

                            TypedValue outValue = new TypedValue();
                            app.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                            icon.setBackgroundResource(outValue.resourceId);

                            ImageView imageView = icon.findViewById(R.id.navIcon);
                            imageView.setImageDrawable(drawableResult);

                            // Without a title the script path serves as the item title and the
                            // content description, so the icon still has a label.
                            if(action.getTitle()==null){
                                item.setTitle(action.getJsPath());
                                imageView.setContentDescription(item.getTitle());
                            }else{
                                item.setTitle(action.getTitle());
                                imageView.setContentDescription(item.getTitle());
                            }

                            // Icons are tinted with the theme's navigation bar title font colour,
                            // with white passed as the default colour.
                            imageView.setColorFilter(ThemeHelper.getInstance().parseColor(getNavThemeDirectives()
                                    .path("navigation_bar").path("title").path("font_color").asText(), Color.WHITE), android.graphics.PorterDuff.Mode.SRC_ATOP);
                            // With three or fewer actions, icon items are always shown in the bar;
                            // with five, for example, each shows only if there is room.
                            int showAs = actions.size() <= 3 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM;
                            item.setShowAsAction(showAs);
                            item.setActionView(icon);
                            // The custom action view takes the taps itself, so it gets the same
                            // handler as text items.
                            item.getActionView().setOnClickListener(view -> handleNavigationAction(action));
                        }
                    });
                }
            }
        }
    }

    public void setParameters(Map<String, Object> params) {
        mParams = params;
    }

    public Map<String, Object> getParameters() {
        return mParams;
    }

    /**
     * Screen identity is decided by a case-insensitive match on the doc id; with no doc, each of
     * these checks returns false.
     */
    protected boolean isBottomNavigationFragment() {
        if (navDoc == null) {
            return false;
        }
        return "nav_navigation_bar".equalsIgnoreCase(navDoc.getId());
    }

    protected boolean isSpotmanFragment() {
        if (navDoc == null) {
            return false;
        }
        return "nav_spotman".equalsIgnoreCase(navDoc.getId());
    }

    protected boolean isHomeFragment() {
        if (navDoc == null) {
            return false;
        }
        // Either of two ids counts as the home screen.
        return "nav_home".equalsIgnoreCase(navDoc.getId())
                || "nav_home1".equalsIgnoreCase(navDoc.getId());
    }

    private void trackNavigationEventOnStart() {
        // Tracking happens only with an active event and never for the spotman screen; home
        // screens log a new HomeEvent, others the shared NavEvent.
        if (PrireRoApplication.getInstance().getActiveEvent() != null && !isSpotmanFragment()) {
            if (isHomeFragment()) {
                AnalyticManager.getInstance().add(new HomeEvent());
            } else {
                AnalyticManager.getInstance().add(analyticsNavEvent);
            }
        }
    }

    private void trackNavigationEventOnStop() {
        if (PrireRoApplication.getInstance().getActiveEvent() != null && !isSpotmanFragment()) {
            // The same NavEvent instance is added again on stop; if the back stack is then empty,
            // a HomeEvent follows.
            AnalyticManager.getInstance().add(analyticsNavEvent);
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                AnalyticManager.getInstance().add(new HomeEvent());
            }
        }
    }

    /**
     * Created in initAnalyticsTracking and reused for start, stop and data source load tracking.
     */
    protected NavEvent analyticsNavEvent;

    /**
     * Overrides must call super, or analyticsNavEvent stays null for the tracking methods.
     */
    @CallSuper
    protected void initAnalyticsTracking() {
        analyticsNavEvent = new NavEvent(this);
    }

    @Nullable
    @Override
    protected Bundle createFirebaseAnalyticsBundle() {

        if (isBottomNavigationFragment()) {
            // the bottom navigation fragment is not tracked as a screen
            return null;
        }

        Bundle bundle = new Bundle();

        // The screen class is the runtime subclass's simple name, and the screen name is the doc
        // id, or the literal "null" without a doc.
        String screenClassName = this.getClass().getSimpleName();
        String screenName;

        if (navDoc != null) {
            screenName = navDoc.getId();
        } else {
            screenName = "null";
        }

        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClassName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);

        return bundle;
    }

    @Override
    public void onStart() {
        super.onStart();

        themeUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Theme updates reach the view only while navView is set; after onDestroyView they
                // are dropped.
                if (navView != null) {
                    navView.reThemeViews();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeUpdateReceiver,
                new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));

        trackNavigationEventOnStart();

        if (navDoc != null && navDoc.isTopBarHidden()) {
            if (navView != null && navView.getView() != null) {
                // The hide is posted to the view's queue, and the activity and its action bar are
                // checked again when it runs.
                navView.getView().post(() -> {
                    if (getPrireRoActivity() != null) {
                        if (getPrireRoActivity().getSupportActionBar() != null) {
                            getPrireRoActivity().getSupportActionBar().hide();
                        }
                    }
                });
            }
        }

        // onAppear runs after tracking and receiver registration; its counterpart onDisappear runs
        // in onStop before super.onStop.
        runAppScriptIfAny(this.getLifecycleAppScripts().getOnAppear());
    }

    @Override
    public void onStop() {
        trackNavigationEventOnStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeUpdateReceiver);

        runAppScriptIfAny(this.getLifecycleAppScripts().getOnDisappear());

        ReportingUtils.leaveBreadcrumb("Going back from " + navDoc.getBreadcrumbName());

        super.onStop();
    }

    public boolean providesOptionsMenu() {
        // Also decides setHasOptionsMenu in onCreate; a doc with neither actions nor toolbar
        // entries gets no menu.
        return navDoc != null
                && (!navDoc.getNavigationBarActions().isEmpty() || !navDoc.getToolbar().isEmpty());
    }

    /**
     * Get Reload Triggers from the data source, plus the home and spotman extras.
     */
    protected ReloadTriggers getReloadTriggers() {
        ReloadTriggers triggers = null;
        // Any exception while reading the data source counts as having no triggers, and an empty
        // ReloadTriggers is used instead.
        try {
            DataSource dataSource = navDoc.getDataSource();
            if (dataSource != null) {
                triggers = dataSource.getReloadTriggers();
            }
        } catch (Exception ignored) {
            // Ignore
        }

        if (triggers == null) {
            triggers = new ReloadTriggers();
        }
        // Home screens also reload on changes to their own doc id, and the spotman screen also
        // reloads on the "activatedperson_updated" notice.
        if (isHomeFragment()) {
            triggers.addDocId(navDoc.getId());
        }

        if (isSpotmanFragment()) {
            triggers.addTimerOrInAppNotice("activatedperson_updated");
        }

        return triggers;
    }

    protected void registerReloadTriggers() {
        updateReceiver = getAppReloadReceiver();
        // The filter is built once from getReloadTriggers; to change triggers, unregister and
        // register again.
        broadcastManager.registerReceiver(updateReceiver, new AppReloadFilter(getReloadTriggers()));
    }

    @NonNull
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // The delayed receiver forwards each trigger to the subclass's onReloadTriggered.
        return new SimpleDelayedAppReloadReceiver() {
            @Override
            public void onReloadTriggered() {
                NavFragment.this.onReloadTriggered();
            }
        };
    }

    protected void unregisterFromChanges() {
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    protected void unRegisterReloadTriggers() {
        unregisterFromChanges();
        // Nulling the field after unregistering drops the fragment's reference to the receiver.
        updateReceiver = null;
    }

    /**
     * Called by appreload receiver when a reload is requested.
     */
    protected abstract void onReloadTriggered();

    @Override
    public void onDestroy() {
        unRegisterReloadTriggers();

        // Signals local listeners that a before-start screen has gone away.
        if (isBeforeStart) {
            Intent intent = new Intent("before_start_executed");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view wrapper is released with the view, so getNavView returns null until a new one
        // is set.
        if (navView != null) {
            navView.onDestroyFragmentView();
            navView = null;
        }

        // Undoes the fullscreen flag and hidden action bar applied in onCreate and onStart for a
        // hidden top bar.
        if (navDoc != null && navDoc.isTopBarHidden() && getPrireRoActivity() != null) {

            getPrireRoActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (getPrireRoActivity().getSupportActionBar() != null) {

                getPrireRoActivity().getSupportActionBar().show();

            }
        }
    }

    public void setArgumentsNavDoc(ND navDoc) {
        // The existing arguments bundle is reused so other entries such as "is_before_start"
        // survive; the doc is read from it only in onCreate.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("nav_doc", navDoc);
        setArguments(args);
    }

    public void setBeforeStart(boolean isBeforeStart) {
        this.isBeforeStart = isBeforeStart;
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the pause is passed on.
        DeviceHelper.forceHideKeyboard(this.getActivity());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("nav_doc", navDoc);
    }

    /**
     * NO_HIDE_DESCENDANTS hides the whole view subtree from accessibility services;
     * enableViewAccessibility sets the root back to YES.
     */
    public void disableViewAccessibility() {
        if (navView != null && navView.getView() != null) {
            navView.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public void enableViewAccessibility() {
        if (navView != null && navView.getView() != null) {
            navView.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    public void executeEvents(RenderValues values) {
        // Both overloads pass the doc's event specs to the inherited executeEvents, the second
        // filtering by event type.
        executeEvents(navDoc.getNavEventSpecs(), values);
    }

    public void executeEvents(com.prirero.android.models.NavEvent.NavEventType navEventType, RenderValues values) {
        executeEvents(navDoc.getNavEventSpecs(), navEventType, values);
    }

    @Override
    public void setTitle() {
        // Spotman and bottom navigation screens never set a title; others set one only when a
        // toolbar is present.
        if (isSpotmanFragment()) {
            return;
        }

        if (isBottomNavigationFragment()) {
            return;
        }

        if(hasToolbar) {
            setTitle(title == null ? " " : title);
        }
    }

    /**
     * Set once by trackDsLoadFinished, so only the first data source load is reported; a start
     * without a finish is recorded again on the next load.
     */
    protected boolean dsLoadAlreadyTracked = false;

    /**
     * Both tracking methods are final so the once-only rule cannot be changed by subclasses.
     */
    protected final void trackDsLoadStart() {
        // Track nav datasource loaded when first loaded.
        if (!dsLoadAlreadyTracked) {
            analyticsNavEvent.onDsLoadStart();
        }
    }

    protected final void trackDsLoadFinished() {
        // Track nav datasource loaded when first loaded.
        if (!dsLoadAlreadyTracked) {
            analyticsNavEvent.onDsLoadCompleted();
            dsLoadAlreadyTracked = true;
        }
    }
}
