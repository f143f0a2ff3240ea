/*
 * Base for view objects that pair a CoreFragment with its root View and give subclasses shared
 * helpers: toasts, snackbars, fragment-manager access and nav-event execution. Snackbar calls are
 * routed either to the activity's bottom navigation fragment or onto this fragment's own root
 * view, depending on device type and whether the current nav document is fullscreen. Subclasses
 * supply a view holder and setupViews. onDestroyFragmentView clears both references, so the
 * helpers that read the fragment or view belong before that call.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.bottombar.BottomNavigationNavFragment;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

public abstract class CoreFragmentView {
    protected static final String TAG = CoreFragmentView.class.getSimpleName();

    protected CoreFragment coreFragment;
    protected View fragmentView;
    protected final ThemeHelper themeHelper = ThemeHelper.getInstance();
    protected final TrHelper trHelper = TrHelper.getInstance();

    protected CoreFragmentView(CoreFragment fragment, View fragmentView) {
        this.coreFragment = fragment;
        this.fragmentView = fragmentView;

        // Making the root clickable lets it consume touches, so taps on empty areas are not
        // handled by views beneath this fragment.
        if (fragmentView != null) fragmentView.setClickable(true);
    }

    /**
     * Subclasses extend this to hold their looked-up child views next to the root view.
     */
    public static abstract class FragmentViewHolder {
        /** the root fragment view. */
        public final View view;

        protected FragmentViewHolder(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }

    public abstract FragmentViewHolder getViewHolder();

    public abstract void setupViews();

    /** Re-apply views theme. */
    public void reThemeViews() { }

    protected void themeViews() { }

    public void showProgressBar() {

    }

    public void hideProgressBar() {

    }

    /** Display a longer toast with the given message. */
    public void displayToast(String message) {
        // The application context is used, so the toast does not need this fragment to still be
        // attached.
        Toast.makeText(
                PrireRoApplication.getInstance().getApplicationContext(),
                message,
                Toast.LENGTH_LONG
        ).show();
    }

    /** Display a shorter toast with the given message. */
    public void displayShortToast(String message) {
        Toast.makeText(
                PrireRoApplication.getInstance().getApplicationContext(),
                message,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * The short-duration overloads end in the four-argument version, which does all the routing.
     */
    public void displaySnackbar(String message) {
        displaySnackbar(message, Snackbar.LENGTH_SHORT);
    }

    public void displaySnackbar(String message, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        displaySnackbar(message, Snackbar.LENGTH_SHORT, callback);
    }

    public void displaySnackbar(String message, int duration) {
        displaySnackbar(message, duration, null);
    }

    public void displaySnackbar(String message, int duration, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        // Nothing is shown, and any callback is never added, while the fragment is hidden.
        if (!coreFragment.isVisible()) return;

        // On a phone with a non-fullscreen nav document, the snackbar goes to the bottom bar,
        // which is looked up by tag in the activity's fragment manager. If the bar is missing or
        // hidden, control falls through to this fragment's own view. Tablets always use this
        // fragment's view.
        if (!PrireRoApplication.getInstance().isTablet() && !isNavFullscreen()) {
            final BottomNavigationNavFragment bottomNavFragment = (BottomNavigationNavFragment)
                    coreFragment.getActivityFragmentManager().findFragmentByTag("bottom_navigation");

            if (bottomNavFragment != null && bottomNavFragment.isVisible()) {
                bottomNavFragment.displaySnackbar(message, duration, callback);
                return;
            }
        }

        // The callback is attached before show(), so it is registered before the snackbar appears.
        final Snackbar snackbar = Snackbar.make(fragmentView, message, duration);
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }

    /**
     * For VoteFragment and CommentFragment the nav document comes from the parent fragment, which
     * must be a VoteCommentNavFragment or the cast throws. Any other fragment that is not a
     * NavFragment counts as not fullscreen.
     */
    private boolean isNavFullscreen() {
        if (getFragment() instanceof VoteFragment || getFragment() instanceof CommentFragment) {
            return ((VoteCommentNavFragment) getFragment().getParentFragment()).getNavDoc().isFullscreen();
        }
        else if (getFragment() instanceof NavFragment) {
            return ((NavFragment) getFragment()).getNavDoc().isFullscreen();
        }

        return false;
    }

    protected FragmentManager getChildFragmentManager() {
        return coreFragment.getChildFragmentManager();
    }

    /**
     * This returns the manager that holds this fragment, not the one holding its children.
     */
    protected FragmentManager getFragmentManager() {
        return coreFragment.getParentFragmentManager();
    }

    protected CoreFragment getFragment() {
        return this.coreFragment;
    }

    public ThemeHelper getThemeHelper() {
        return themeHelper;
    }

    public TrHelper getTrHelper() {
        return trHelper;
    }

    /**
     * Each target is rendered with renderVars, parsed as a PrireRoUri and run against this
     * fragment; a failing event is logged and skipped so later events still run.
     */
    protected void executeNavEvents(List<NavEvent> navEvents, RenderValues renderVars) {
        for (NavEvent navEvent : navEvents) {
            try {
                String event = MustacheHelper.execute(navEvent.getTarget(), renderVars);
                PrireRoUri.parse(event).getFunction().execute(getFragment());
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to execute nav event: " + navEvent.getTarget(), e);
            }
        }
    }

    /**
     * Overrides must call super so both references are dropped and the fragment and its view are
     * not kept alive by this object.
     */
    @CallSuper
    public void onDestroyFragmentView() {
        coreFragment = null;
        fragmentView = null;
    }

    public View getView() {
        return fragmentView;
    }
}
