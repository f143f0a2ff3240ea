/*
 * Shows a media nav doc's title and a single icon that both starts the player and shows the
 * media's state. setupViews renders the title, sends icon taps to the fragment's startPlayer,
 * resets the icon to play, hides the progress bar and themes the views. The display methods
 * replace the icon with a platform drawable for each state.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.MediaNavDoc;
import com.prirero.android.utils.RenderValues;

/**
 * The media screen: the title, a state icon that starts the player when tapped, a progress bar
 * while the media is checked, and the container of the player.
 */
public class MediaFragmentView extends NavFragmentView<MediaNavDoc, MediaNavFragment> {

    private final MediaViewHolder holder;

    public MediaFragmentView(MediaNavFragment fragment, MediaNavDoc navDoc, ViewGroup view) {
        super(fragment, navDoc, view);
        holder = new MediaViewHolder(view);
    }

    @Override
    public void setupViews() {
        // The title is rendered as a Mustache template with a freshly created RenderValues.
        holder.title.setText(MustacheHelper.execute(getNavDoc().getTitle(), new RenderValues()));
        holder.playIcon.setOnClickListener(v -> getNavFragment().startPlayer());
        displayInitialStateIcon();
        // The progress bar starts hidden each time the views are set up.
        hideProgressBar();
        themeViews();
    }

    public void displayInitialStateIcon() {
        // Platform drawables need no app resource; each display call replaces whatever icon was
        // shown before.
        holder.playIcon.setImageResource(android.R.drawable.ic_media_play);
    }

    public void displayNoNetworkIcon() {
        holder.playIcon.setImageResource(android.R.drawable.presence_offline);
    }

    public void displayFileNotReachableIcon() {
        holder.playIcon.setImageResource(android.R.drawable.ic_dialog_alert);
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return holder;
    }

    static class MediaViewHolder extends NavFragmentViewHolder {
        final ImageView playIcon;
        final TextView title;

        MediaViewHolder(View view) {
            super(view);
            playIcon = view.findViewById(R.id.icon_play);
            title = view.findViewById(R.id.media_title);
        }
    }
}
