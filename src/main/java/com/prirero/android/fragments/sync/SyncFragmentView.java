/*
 * Wraps the sync screen's views in a holder, themes them from the event theme's default section,
 * and exposes setters for the loading text and the progress. Sponsor images rotate on a
 * main-thread Handler: startSponsors fills the list from the theme and runs the rotation runnable.
 * The runnable shows one image, advances the index with wrap-around and posts itself again.
 * destroyView removes the pending post. The constructor sets up and themes the views at once, so
 * the layout must contain all three ids the holder looks up.
 */
package com.prirero.android.fragments.sync;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.ui.views.CoreFragmentView;

import java.util.ArrayList;
import java.util.List;

/**
 * View of the sync screen: a loading text, a progress bar (0 to 100) and the event's sponsors,
 * themed with the default directives of the event theme.
 */
public class SyncFragmentView extends CoreFragmentView {

    /** How long each sponsor image stays on screen. */
    private static final long SPONSOR_DISPLAY_MS = 3000;

    private final SyncFragmentViewHolder viewHolder;
    /**
     * Bound to the main looper, so the Glide loads and view changes in the runnable happen on the
     * UI thread.
     */
    private final Handler sponsorsHandler = new Handler(Looper.getMainLooper());
    private final List<String> sponsors = new ArrayList<>();
    /**
     * Index of the next image; reset to 0 by startSponsors and kept below the list size by the
     * modulo in the runnable.
     */
    private int sponsorIndex;

    private final Runnable showNextSponsor = new Runnable() {
        @Override
        public void run() {
            // Ends the loop without reposting when there are no sponsors or the view is gone; a
            // later startSponsors starts it again.
            if (sponsors.isEmpty() || getView() == null) {
                return;
            }
            Glide.with(viewHolder.sponsorImage).load(sponsors.get(sponsorIndex)).into(viewHolder.sponsorImage);
            // Wraps after the last image: with 3 sponsors, the order is 0, 1, 2, 0, 1, and so on.
            sponsorIndex = (sponsorIndex + 1) % sponsors.size();
            // Reposts itself, so the rotation continues until its callbacks are removed or the
            // check above stops it.
            sponsorsHandler.postDelayed(this, SPONSOR_DISPLAY_MS);
        }
    };

    public SyncFragmentView(SyncFragment fragment, View fragmentView) {
        super(fragment, fragmentView);
        viewHolder = new SyncFragmentViewHolder(fragmentView);
        // Runs in the constructor, before the fragment can call any of the setters.
        setupViews();
        themeViews();
    }

    @Override
    public SyncFragmentViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public void setupViews() {
        // Cast because ProgressBar takes an int maximum; setProgress expects values in the same
        // range.
        viewHolder.progressBar.setMax((int) SyncFragment.PROGRESSBAR_MAX_VALUE);
        viewHolder.progressBar.setProgress(0);
    }

    @Override
    public void reThemeViews() {
        // Re-theming applies the same default directives again.
        themeViews();
    }

    @Override
    protected void themeViews() {
        // All three views read the default section of the event theme, each under its own
        // directive key.
        JsonNode theme = themeHelper.getEventTheme().getDefault();
        Themer.themeBackgroundView("content_view", viewHolder.view, theme);
        Themer.themeTextView("title", viewHolder.loadingText, theme);
        Themer.themeEndlessProgressWheel("navigation_bar", viewHolder.progressBar, theme);
    }

    /**
     * Releases the view: the sponsors stop rotating.
     */
    public void destroyView() {
        // Removing the pending post first stops the runnable from loading images into a released
        // view.
        sponsorsHandler.removeCallbacks(showNextSponsor);
        onDestroyFragmentView();
    }

    public void setLoadingText(String text) {
        viewHolder.loadingText.setText(text);
    }

    /**
     * @param progress 0 to {@link SyncFragment#PROGRESSBAR_MAX_VALUE}
     */
    public void setProgress(int progress) {
        viewHolder.progressBar.setProgress(progress);
    }

    @Override
    public void showProgressBar() {
        viewHolder.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        viewHolder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the sponsor images of the event theme ("sponsors": one image URL or a list of them)
     * one after another.
     */
    public void startSponsors() {
        // JsonNode.get returns null when the key is missing, so the theme must have a "sponsors"
        // entry.
        JsonNode sponsorsNode = themeHelper.getEventTheme().getDefault().get("sponsors");
        sponsors.clear();
        if (sponsorsNode.isArray()) {
            for (JsonNode sponsor : sponsorsNode) {
                sponsors.add(sponsor.asText());
            }
        } else {
            // A single value becomes a one-image list, and with one image each run reloads the
            // same picture.
            sponsors.add(sponsorsNode.asText());
        }
        // Each start begins again at the first image.
        sponsorIndex = 0;
        viewHolder.sponsorImage.setVisibility(View.VISIBLE);
        // Drops any post left from an earlier start, so a second call does not run two rotations
        // at once.
        sponsorsHandler.removeCallbacks(showNextSponsor);
        // The first image is shown at once instead of after the delay.
        showNextSponsor.run();
    }

    public static class SyncFragmentViewHolder extends CoreFragmentView.FragmentViewHolder {
        final TextView loadingText;
        final ProgressBar progressBar;
        final ImageView sponsorImage;

        SyncFragmentViewHolder(View view) {
            super(view);
            loadingText = view.findViewById(R.id.sync_loading_text);
            progressBar = view.findViewById(R.id.sync_progress_bar);
            sponsorImage = view.findViewById(R.id.sync_sponsor_image);
        }
    }
}
