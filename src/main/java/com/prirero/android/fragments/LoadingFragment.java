/*
 * Shows download progress as a full-screen dialog without a frame. Arguments built by loadingArgs
 * carry the indeterminate flag and an optional title, and the view is built by a
 * LoadingFragmentView using a minimal nav doc. Progress callbacks may arrive off the UI thread, so
 * they are moved onto it. A shared AtomicBoolean, set through setCancellationTracker and kept in
 * saved state, is how requestDownloadingCancellation signals cancellation; onLoadingComplete
 * dismisses the dialog once the activity is visible.
 */
package com.prirero.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.prirero.android.NavDirectionsType;
import com.prirero.android.R;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.LoadingFragmentView;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoadingFragment extends DialogFragment implements UrlCacher.LoadingStatusReceiver {

    private LoadingFragmentView view;

    /**
     * Shared with whoever set it through setCancellationTracker; setting it to true is how this
     * dialog asks for the download to stop.
     */
    private AtomicBoolean cancellationTracker;

    public static Bundle loadingArgs(boolean isIndeterminate) {
        return loadingArgs(isIndeterminate, null);
    }

    public String getLoadingTitle() {
        // Null when loadingArgs was given no title.
        return this.getArguments().getString("loading_title");
    }

    @NonNull
    public NavDoc getNavDoc() {
        // Returns a new document on each call; it only supplies the LoadingNav type to the view.
        return new LoadingNavDoc();
    }

    public boolean isIndeterminate() {
        return getArguments().getBoolean("indeterminate");
    }

    @Override
    public void onBytesLoaded(final int bytesLoaded, final int bytesTotal) {
        final Activity activity = getActivity();

        // Progress is drawn only in determinate mode. Updates are dropped when the fragment has no
        // activity, or, inside the posted task, when no view has been created yet.
        if (!isIndeterminate() && activity != null) {
            activity.runOnUiThread(() -> {
                if (view != null) {
                    view.setTextProgress(bytesLoaded, bytesTotal);
                    // Converts to a percentage, so 512 of 2048 bytes gives 25.
                    view.setProgress((int) (100.0f * bytesLoaded / bytesTotal));
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(
                DialogFragment.STYLE_NO_FRAME,
                R.style.Theme_PrireRo_Fullscreen); // Fullscreen pop-up view

        if (savedInstanceState != null) {
            // Restores the same tracker written in onSaveInstanceState, so a cancellation request
            // after recreation can still reach the shared flag.
            cancellationTracker = (AtomicBoolean) savedInstanceState.getSerializable("cancellation_tracker");
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stretches the dialog window to the whole screen, matching the full-screen theme set in
        // onCreate.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_loading, container, false);

        final NavDoc navDoc = getNavDoc();
        view = new LoadingFragmentView(this, navDoc, layout);
        view.setupViews();

        return layout;
    }

    @Override
    public boolean onLoadingComplete() {
        // Read before removeSelf, so the caller learns whether the dialog was attached when
        // loading ended.
        final boolean isAdded = isAdded();

        removeSelf();

        return isAdded;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("cancellation_tracker", cancellationTracker);
    }

    @UiThread
    public void removeSelf() {
        // Dismissal waits until the activity is visible; any exception from dismiss is recorded in
        // Crashlytics instead of being thrown.
        AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {
            try {
                dismiss();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    public void requestDownloadingCancellation() {
        cancellationTracker.set(true);
    }

    @Override
    public void setCancellationTracker(AtomicBoolean cancellationTracker) {
        this.cancellationTracker = cancellationTracker;
    }

    public static Bundle loadingArgs(boolean indeterminate, @Nullable String title) {
        final Bundle args = new Bundle();
        args.putBoolean("indeterminate", indeterminate);
        args.putString("loading_title", title);
        return args;
    }

    /**
     * Minimal nav document whose only behavior is to report the loading navigation type.
     */
    private static class LoadingNavDoc extends NavDoc {
        private static final long serialVersionUID = 2639269733428217284L;

        @Override
        public NavDirectionsType getNavType() {
            return NavDirectionsType.LoadingNav;
        }
    }
}
