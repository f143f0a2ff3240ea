/*
 * Base fragment that, when hasToolbar is set, wraps the content layout in a ConstraintLayout under
 * a themed Toolbar and makes that toolbar the activity's support action bar. The with_toolbar and
 * show_nav_back flags are read in onCreate, first from saved state, then from arguments, with true
 * as the default. They are written back in onSaveInstanceState, so they must be set before
 * onCreateView runs. The toolbar field lives from inflateFragmentView to onDestroyView, and the
 * menu and title helpers do nothing without it. Lifecycle callbacks log only when logLifecycle is
 * true, and onActivityCreated sends a Firebase screen_view event. executeEvents turns NavEvent
 * targets into PrireRoUri functions and runs them against this fragment.
 */
package com.prirero.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

import timber.log.Timber;

public abstract class CoreFragment extends Fragment {

    protected static final String TAG = CoreFragment.class.getSimpleName();
    /**
     * Set only by inflateFragmentView when hasToolbar is true. It is null otherwise and after
     * onDestroyView.
     */
    @Nullable
    protected Toolbar toolbar;

    /**
     * Restored in onCreate and used in onCreateView, so a change made after the view is built has
     * no effect until the view is rebuilt.
     */
    protected boolean hasToolbar = true;
    protected boolean hasNavIcon = true;

    /**
     * When true, each overridden lifecycle callback logs its name followed by this fragment.
     */
    protected boolean logLifecycle = false;

    public CoreFragment() {
    }

    public CoreFragment(@LayoutRes int contentLayoutId) {
        // Lets Fragment's own onCreateView inflate this layout, since the override below defers to
        // it.
        super(contentLayoutId);
    }

    private void logLifecycle(String method) {
        if (logLifecycle) {
            Timber.d("%s%s", method, this);
        }
    }

    /**
     * Nothing is sent while detached (no context) or when a subclass returns a null bundle.
     */
    private void sendFirebaseAnalytics() {
        final Context context = getContext();
        final Bundle bundle = createFirebaseAnalyticsBundle();

        if (context != null && bundle != null) {
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    protected void clearCustomActionBar() {
        final AppCompatActivity prireRoActivity = getPrireRoActivity();

        if (prireRoActivity != null) {
            final ActionBar ab = prireRoActivity.getSupportActionBar();

            // The custom view is hidden, not removed, so a later screen can show it again.
            if (ab != null && ab.getCustomView() != null) ab.getCustomView().setVisibility(View.GONE);
        }
    }

    public void clearMenu() {
        if (toolbar!=null) {
            toolbar.getMenu().clear();
        }
    }

    @Nullable
    protected Bundle createFirebaseAnalyticsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        return bundle;
    }

    public void executeEvents(List<NavEvent> events, RenderValues renderValues) {
        // A null type means every event in the list runs.
        executeEvents(events, null, renderValues);
    }

    @Nullable
    public FragmentManager getActivityFragmentManager() {
        if (getActivity() == null) {
            return null;
        } else {
            return getActivity().getSupportFragmentManager();
        }
    }

    protected JsonNode getNavThemeDirectives() {
        // This is the same default theme node that inflateFragmentView uses to style the toolbar.
        return getThemeHelper().getEventTheme().getDefault();
    }

    public ServiceManager getServiceManager() {
        return ServiceManager.getInstance();
    }

    @MainThread
    public PrireRoActivity getPrireRoActivity() {
        // The cast throws if the host is not a PrireRoActivity. It returns null while the fragment
        // is detached.
        return (PrireRoActivity) super.getActivity();
    }


    public ThemeHelper getThemeHelper() {
        return ThemeHelper.getInstance();
    }

    public TrHelper getTrHelper() {
        return TrHelper.getInstance();
    }

    protected View inflateFragmentView(LayoutInflater inflater, ViewGroup container, @LayoutRes int layout) {

        // Without a toolbar, the layout is inflated against container but not attached.
        if (hasToolbar)
        {
            final ConstraintLayout toolbarLayout = new ConstraintLayout(requireContext());
            toolbarLayout.setId(R.id.fragment_toolbar_layout_id);
            toolbarLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            toolbarLayout.setTransitionGroup(true);

            // Inflated without a parent, so its layout params are set explicitly below.
            toolbar = (Toolbar) inflater.inflate(R.layout.toolbar_fragment, null);
            toolbar.setId(R.id.fragment_toolbar_id);

            final ConstraintLayout.LayoutParams toolbarParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the toolbar's top to the parent's top.
            toolbarParams.topToTop = ConstraintSet.PARENT_ID;
            toolbar.setLayoutParams(toolbarParams);

            ThemeHelper themeHelper = ThemeHelper.getInstance();
            JsonNode theme = themeHelper.getEventTheme().getDefault();

            Themer.themeToolbar("navigation_bar",toolbar,theme);
            
            toolbar.setTitleTextColor(themeHelper.parseColor(themeHelper.getEventTheme().getDefault().path("navigation_bar").path("title").path("font_color").asText(), Color.WHITE));

            toolbarLayout.addView(toolbar);

            final View contentView = inflater.inflate(layout, null);
            // A height of 0, constrained from the toolbar's bottom to the parent's bottom, makes
            // the content fill exactly the space below the toolbar.
            final ConstraintLayout.LayoutParams contentParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            contentParams.topToBottom = toolbar.getId();
            contentParams.bottomToBottom = ConstraintSet.PARENT_ID;
            contentView.setLayoutParams(contentParams);

            // A transition group makes the content move as one unit in fragment transitions.
            if (contentView instanceof ViewGroup) {
                ((ViewGroup) contentView).setTransitionGroup(true);
            }

            toolbarLayout.addView(contentView);

            // Needs the fragment attached to a PrireRoActivity; the toolbar then becomes that
            // activity's support action bar.
            getPrireRoActivity().setSupportActionBar(toolbar);

            getPrireRoActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(hasNavIcon);
            // Called after the action bar is set, so the title, which subclasses may override,
            // lands on this toolbar.
            setTitle();

            return toolbarLayout;
        }else{
            return inflater.inflate(layout, container, /*attachToRoot*/false);
        }
    }

    protected Menu inflateMenu(@MenuRes int resId) {
        // With no toolbar this returns null. Otherwise the resource's items are added to the
        // menu's existing items.
        if(toolbar == null){
            return null;
        }
        toolbar.inflateMenu(resId);
        return toolbar.getMenu();
    }

    protected View inflateThemedView(ViewGroup container, LayoutInflater inflater, @LayoutRes int resource, @StyleRes int theme, boolean attachToRoot) {
        // Wraps the activity context with the given style, so only views inflated from this
        // resource get that theme.
        Context context = new ContextThemeWrapper(getActivity(), theme);
        LayoutInflater themeInflater = inflater.cloneInContext(context);
        return themeInflater.inflate(resource, container, attachToRoot);
    }

    public boolean isActive() {
        // True only while the fragment is added and not detached.
        return isAdded() && !isDetached();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logLifecycle("lifecycle onActivityCreated : ");
        // The screen_view event is sent on each onActivityCreated call.
        sendFirebaseAnalytics();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        logLifecycle("lifecycle onAttach : ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logLifecycle("lifecycle onCreate : ");

        // Saved state wins over arguments. If a key is missing from either, the flag defaults to
        // true.
        if(savedInstanceState != null){
            hasToolbar = savedInstanceState.getBoolean("with_toolbar", true);
            hasNavIcon = savedInstanceState.getBoolean("show_nav_back", true);
        } else if (getArguments() != null) {
            hasToolbar = getArguments().getBoolean("with_toolbar", true);
            hasNavIcon = getArguments().getBoolean("show_nav_back", true);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        logLifecycle("lifecycle onCreateOptionsMenu : ");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (logLifecycle) {
            Timber.d("lifecycle onCreateView : %s", this);
        }
        // The base Fragment inflates the constructor's layout id if one was given, and returns
        // null otherwise.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logLifecycle("lifecycle onDestroy : ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logLifecycle("lifecycle onDestroyView : ");

        // The listener and the reference are dropped together with the view, and a new view sets
        // the toolbar again.
        if (toolbar != null) {
            toolbar.setOnClickListener(null);
            toolbar = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logLifecycle("lifecycle onDetach : ");
    }

    @Override
    public void onPause() {
        super.onPause();
        logLifecycle("lifecycle onPause : ");
    }

    @Override
    public void onResume() {
        super.onResume();
        logLifecycle("lifecycle onResume : ");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Uses the same keys that onCreate reads, so both flags survive recreation.
        bundle.putBoolean("with_toolbar", hasToolbar);
        bundle.putBoolean("show_nav_back", hasNavIcon);
    }

    @Override
    public void onStart() {
        super.onStart();
        logLifecycle("lifecycle onStart : ");
    }

    @Override
    public void onStop() {
        super.onStop();
        logLifecycle("lifecycle onStop : ");
    }

    public void setTitle() {
        // The default title is empty, and subclasses override this to supply their own.
        this.setTitle("");
    }

    /**
     * A null type runs every event. A null list or null entries are skipped. Each target is
     * rendered as a Mustache template with renderValues, parsed as a PrireRoUri and executed. A
     * failure is logged and the remaining events still run.
     */
    public void executeEvents(List<NavEvent> events, NavEvent.NavEventType event, RenderValues renderValues) {

        if (events == null) return;

        for (NavEvent navEvent : events) {
            if (navEvent != null) {
                if (event == null || navEvent.getType() == event) {
                    try {
                        PrireRoUri.parse(MustacheHelper.execute(navEvent.getTarget(), renderValues)).getFunction().execute(this);
                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to execute event!", e);
                    }
                }
            }
        }
    }

    public void setTitle(String s) {
        // The activity is fetched before the hasToolbar check, so this needs an attached
        // PrireRoActivity even when there is no toolbar.
        final ActionBar actionBar = getPrireRoActivity().getSupportActionBar();
        if (hasToolbar && actionBar != null) {
            actionBar.setTitle(s);
        }
    }
}
