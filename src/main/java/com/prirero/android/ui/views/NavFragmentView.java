package com.prirero.android.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.NavDoc;

/**
 * Base view for a nav fragment. It holds the nav doc and the fragment, and registers itself with
 * that fragment.
 */
public abstract class NavFragmentView<ND extends NavDoc, F extends NavFragment> extends CoreFragmentView {

    protected F navFragment;

    protected ND navDoc;
    protected final int shortAnimationDuration;

    protected NavFragmentView(F fragment, ND navDoc, View containerView) {
        super(fragment, containerView);
        this.navDoc = navDoc;
        navFragment = fragment;
        // The fragment receives this view during construction, before subclass constructors have
        // set their own fields.
        fragment.setNavView(this);
        // This platform short animation time is the duration for both show and hide fades.
        shortAnimationDuration = PrireRoApplication.getInstance().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public ND getNavDoc() {
        return navDoc;
    }

    protected F getNavFragment() {
        return navFragment;
    }

    public JsonNode getNavThemeDirectives() {
        return ThemeHelper.getInstance().getEventTheme().getNav(navDoc);
    }

    @Override
    public abstract NavFragmentViewHolder getViewHolder();

    @Override
    @CallSuper
    public void hideProgressBar() {
        if (getViewHolder().loadingProgressBar != null) {
            getViewHolder().loadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The view fades to alpha 0, then becomes GONE in the end listener. That listener stays on the
     * view's animator afterwards.
     */
    protected void hideViewWithAnimation(final View viewToHideAndAnimate) {
        viewToHideAndAnimate.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToHideAndAnimate.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Releases the view references held by the view holder and the fragment reference.
     */
    @Override
    public void onDestroyFragmentView() {
        super.onDestroyFragmentView();
        // Held views and the fragment are released once the fragment's view is destroyed. After
        // that, getNavFragment returns null.
        if (getViewHolder() != null) {
            getViewHolder().loadingProgressBar = null;
            getViewHolder().buttonContainer = null;
            getViewHolder().toolbar = null;
            navFragment = null;
        }
    }

    public void setNavDoc(ND navDoc) {
        this.navDoc = navDoc;
    }

    @Override
    @CallSuper
    public void showProgressBar() {
        if (getViewHolder().loadingProgressBar != null) {
            getViewHolder().loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void showViewWithAnimation(final View viewToShowWithAnimation) {
        if (viewToShowWithAnimation != null) {
            // The listener left by hideViewWithAnimation would otherwise run at the end of this
            // fade-in, or of a hide fade still running, and set the view GONE.
            viewToShowWithAnimation.animate().setListener(null);

            // A view already VISIBLE keeps its alpha, so repeated calls do not restart its fade
            // and a running hide fade turns back. A hidden view starts fully transparent before it
            // becomes visible, so it never flashes at full opacity.
            if (viewToShowWithAnimation.getVisibility() != View.VISIBLE) {
                viewToShowWithAnimation.setAlpha(0f);
                viewToShowWithAnimation.setVisibility(View.VISIBLE);
            }

            viewToShowWithAnimation.animate()
                    .alpha(1f)
                    .setDuration(shortAnimationDuration);
        }
    }

    protected void themeToolBar() {
        if (getViewHolder().toolbar != null) {
            Themer.themeBackgroundView("tool_bar", getViewHolder().toolbar, getNavThemeDirectives());
        }
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        if (getViewHolder() != null && getViewHolder().loadingProgressBar != null) {
            JsonNode defaultTheme = ThemeHelper.getInstance().getEventTheme().getDefault();
            Themer.themeEndlessProgressWheel("navigation_bar", getViewHolder().loadingProgressBar, defaultTheme);
        }
    }

    /**
     * Translates the key for this view's nav type, using the nav doc's translation section.
     *
     * @param key translation key
     * @return the translated term
     */
    public String translate(String key) {
        // The nav doc's own i18n section is passed in as well, unlike translateWithoutOverride.
        return trHelper.findNative(key, navDoc.getNavType().getNavString(), navDoc.getI18n());
    }

    /**
     * Translates the key for this view's nav type without the nav doc's translation section.
     *
     * @param key translation key
     * @return the translated term
     */
    public String translateWithoutOverride(String key) {
        return trHelper.findNative(key, navDoc.getNavType().getNavString());
    }

    public abstract class HintingFragmentViewHolder extends NavFragmentViewHolder {

        /**
         * A long press shows the view's content description as a short toast. Returning true
         * consumes the long click.
         */
        protected final View.OnLongClickListener hinter = view -> {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            Toast toast = Toast.makeText(NavFragmentView.this.getFragment().getActivity(), view.getContentDescription(), Toast.LENGTH_SHORT);
            // The toast sits at the view's screen x minus its width, and at the view's height from
            // the top. The view's screen y is not used.
            toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] - view.getWidth(), view.getHeight());
            toast.show();
            return true;
        };

        protected HintingFragmentViewHolder(View viewGroup) {
            super(viewGroup);
        }

        protected void addActionBarButtonHint(View actionBarButton) {
            actionBarButton.setOnLongClickListener(hinter);
        }
    }

    public static class NavFragmentViewHolder extends CoreFragmentView.FragmentViewHolder {

        /** Used to show loading progressbar to user during downloading nav. */
        @Nullable
        public ProgressBar loadingProgressBar;
        /** Viewgroup that holds buttons. */
        @Nullable
        protected ViewGroup buttonContainer;
        /** Toolbar i.e. titlebar at top. */
        @Nullable
        protected ViewGroup toolbar;

        /**
         * Any of these fields is null when the layout lacks that id.
         */
        protected NavFragmentViewHolder(View viewGroup) {
            super(viewGroup);
            loadingProgressBar = getView().findViewById(R.id.loading_progressBar);
            buttonContainer = viewGroup.findViewById(R.id.button_container);
            toolbar = viewGroup.findViewById(R.id.toolbar);
        }
    }

}
