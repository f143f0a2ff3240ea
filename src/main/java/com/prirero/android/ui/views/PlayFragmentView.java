/*
 * Plays video for the media player fragment in a VideoView that is added at runtime to the
 * layout's container and fills it. The VideoView subclass records whether the last call was pause
 * or start, and pausePlaying restores that flag so pauses made by code do not count as the user's.
 * playUrl shows the last path segment as the source, adds the event's server auth headers for node
 * files and starts playback; the spinner hides once the player is prepared or fails.
 * stopVideoPlaybackEventually stops playback only when the fragment or its activity is going away.
 */
package com.prirero.android.ui.views;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.fragments.MediaPlayerFragment;
import com.prirero.android.fragments.MediaPlayerFragment.FileLocation;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;

/**
 * The video player of MediaPlayerFragment: a VideoView with the platform media controls and a
 * spinner while the video loads. Node streams are requested with the event's auth headers.
 */
public class PlayFragmentView {

    private final MediaPlayerFragment fragment;
    private final ViewGroup view;
    private final VideoView videoView;
    private final ProgressBar spinner;
    private final TextView source;
    private MediaController mediaController;
    /** Set when the user pauses with the controls; pausePlaying does not set it. */
    private boolean manuallyPaused;

    public PlayFragmentView(MediaPlayerFragment fragment, ViewGroup view) {
        this.fragment = fragment;
        this.view = view;
        spinner = view.findViewById(R.id.spinner);
        source = view.findViewById(R.id.video_source);
        // Overriding pause and start also catches taps on the media controls, because
        // MediaController calls these methods on the VideoView.
        videoView = new VideoView(view.getContext()) {
            @Override
            public void pause() {
                manuallyPaused = true;
                super.pause();
            }

            @Override
            public void start() {
                manuallyPaused = false;
                super.start();
            }
        };
        ((ViewGroup) view.findViewById(R.id.video_container)).addView(videoView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setOnPreparedListener(mediaPlayer -> hideSpinner());
        // Returning false lets VideoView go on with its default error handling after the spinner
        // is hidden.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            hideSpinner();
            return false;
        });
    }

    public void playUrl(Uri uri, FileLocation fileLocation) {
        source.setText(uri.getLastPathSegment());
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // Headers are added only for node files while an event is active; any other location, or
        // no event, loads the URI without headers.
        if (fileLocation == FileLocation.NODE && event != null) {
            videoView.setVideoURI(uri, NetworkHelper.getServerAuthHeaders(uri.toString(), event));
        } else {
            videoView.setVideoURI(uri);
        }
        // Starting right away is allowed; VideoView holds playback until the media is prepared.
        videoView.start();
    }

    public void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }

    public void pausePlaying() {
        // If the user had paused, the flag stays true. If the video was playing, pause sets it to
        // true and this restores false, so a later resume knows the pause was not the user's.
        boolean wasManuallyPaused = manuallyPaused;
        videoView.pause();
        manuallyPaused = wasManuallyPaused;
    }

    public void reStartPlaying() {
        // Goes through the overridden start, so manuallyPaused becomes false.
        videoView.start();
    }

    public void addVideoViewControllers() {
        // Each call creates a new controller anchored to the video.
        mediaController = new MediaController(view.getContext());
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
    }

    public void removeControllerFromView() {
        if (mediaController != null) {
            // Only hides the controller, which stays attached; nothing happens before
            // addVideoViewControllers has created one.
            mediaController.hide();
        }
    }

    public int getCurrentPosition() {
        // Milliseconds, as VideoView reports them; pass the value to setCurrentPosition to resume
        // at the same point.
        return videoView.getCurrentPosition();
    }

    public void setCurrentPosition(int position) {
        videoView.seekTo(position);
    }

    public boolean isManuallyPaused() {
        return manuallyPaused;
    }

    /**
     * Stops only when the player goes for good (removed, or its activity finishing); a stop for
     * a screen on top or the background keeps the video to resume.
     */
    public void stopVideoPlaybackEventually() {
        // Removal or a finishing activity stops playback; any other stop leaves the video loaded
        // so it can resume.
        if (fragment.isRemoving() || (fragment.getActivity() != null && fragment.getActivity().isFinishing())) {
            videoView.stopPlayback();
        }
    }
}
