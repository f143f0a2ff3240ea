/*
 * Plays one video URL taken from the fragment arguments and handles fullscreen in landscape.
 * newInstance packs the URL, a cache flag and close events into arguments. onCreateView builds a
 * PlayFragmentView and calls loadVideoFile, which picks a source: a cached local copy, a direct
 * stream for node addresses and non-local hosts, or a temporary downloaded copy for hosts on a
 * local IP address. Pause and resume save and restore the position and the manual-pause state,
 * while start and stop apply and undo fullscreen and the toolbar-hiding listener. onDestroy
 * deletes a temporary copy, runs the close events and tells the parent through onActivityResult.
 */
package com.prirero.android.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CollectionHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavEvent;
import com.prirero.android.ui.views.PlayFragmentView;
import com.prirero.android.utils.RenderValues;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerFragment extends Fragment {

    /**
     * Saved in onPause and restored in onResume, in whatever unit PlayFragmentView reports.
     */
    private int currentVideoPosition;

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * True only when loadVideoFile downloaded a temporary copy; files from UrlCacher are not
     * flagged, so onDestroy leaves them in place.
     */
    private boolean isTemporaryFileCreated;
    /**
     * Kept so the same listener can be removed again when leaving landscape or stopping.
     */
    private ViewTreeObserver.OnGlobalLayoutListener hideMainToolbarListener;
    private View mainToolbarView;
    private PlayFragmentView playFragmentView;

    /**
     * Tells PlayFragmentView where the played URI points: NODE for node addresses, LOCAL for a
     * file on the device, ANOTHER for remote hosts streamed directly.
     */
    public enum FileLocation {
        NODE,
        LOCAL,
        ANOTHER
    }

    /**
     * Saved in onPause so that onResume does not restart a video the user had paused.
     */
    private boolean wasManuallyPaused;

    /**
     * Sent to the parent's onActivityResult together with MediaNavFragment's request code.
     */
    public static final int MEDIA_PLAYER_FRAGMENT_DESTROYED_RESULT_CODE = 66;
    /**
     * Assigned on a background thread by the loading tasks and read in their onSuccess and in
     * onDestroy.
     */
    private File localVideoFile;

    private void addHideMainToolbarListener() {
        if (mainToolbarView != null) {
            // Runs on every layout pass, so the action bar is hidden again whenever the toolbar
            // becomes visible while in landscape.
            hideMainToolbarListener = () -> {
                if ((mainToolbarView.getVisibility() == View.VISIBLE) && (getActionBar() != null)) {
                    getActionBar().hide();
                }
            };
            mainToolbarView.getViewTreeObserver().addOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }


    @Nullable
    private ActionBar getActionBar() {
        if (getActivity() != null) {
            return (((PrireRoActivity) getActivity()).getSupportActionBar());
        }
        return null;
    }

    private void hideSystemUi() {
        if ((getActivity() != null) && (getActivity() instanceof PrireRoActivity)) {
            ((PrireRoActivity) getActivity()).setFullscreen(true);
        }
    }

    private void manageScreenConfiguration(Configuration newConfig) {
        // Landscape goes fullscreen with the action bar hidden; any other orientation, including
        // undefined, restores both.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            addHideMainToolbarListener();
            hideSystemUi();
        } else {
            removeHideMainToolbarListener();
            showSystemUi();
        }
    }

    public static MediaPlayerFragment newInstance(String url, boolean isCache, ArrayList<NavEvent> closeEvents) {
        Bundle args = new Bundle();
        args.putString("video_url", url);
        args.putBoolean("cache", isCache);

        // The close events are stored only when non-null; getOnCloseEvents reads them back.
        if (closeEvents != null) {
            args.putSerializable("on_player_closed_events", closeEvents);
        }

        MediaPlayerFragment fragment = new MediaPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void removeHideMainToolbarListener() {
        if (hideMainToolbarListener != null && mainToolbarView != null) {
            mainToolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(hideMainToolbarListener);
        }

        // The action bar is shown even when no listener was registered, so calling this in
        // portrait also restores it.
        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    private void showSystemUi() {
        if ((getActivity() != null) && (getActivity() instanceof PrireRoActivity)) {
            ((PrireRoActivity) getActivity()).setFullscreen(false);
        }
    }

    protected List<NavEvent> getOnCloseEvents() {
        // Unchecked cast of the serialized list; CollectionHelper filters out null entries.
        return CollectionHelper.removeNulls((ArrayList<NavEvent>) getArguments().getSerializable("on_player_closed_events"));
    }

    protected String getVideoUrl() {
        return getArguments().getString("video_url");
    }

    protected void loadVideoFile() {
        final String videoUrlString = getVideoUrl();
        final Uri videoUri = Uri.parse(videoUrlString);

        // The cache flag wins over the URL type: with caching on, UrlCacher supplies a local file,
        // which is validated before it is played.
        if (shouldCache()) {
            new SimpleTask() {

                @Override
                protected void doInBackground() throws Exception {
                    localVideoFile = UrlCacher.getCachedFile(videoUrlString);
                    FileHelper.validate(localVideoFile);
                }

                @Override
                protected void onError(Throwable error) {
                    super.onError(error);
                    playFragmentView.hideSpinner();
                    // The two error codes tell the cache path apart from the download path.
                    ErrorUiNotifier.showDialog(1381, "general.operation_failed");
                }

                @Override
                protected void onSuccess() {
                    playFragmentView.hideSpinner();
                    playFragmentView.playUrl(Uri.fromFile(localVideoFile), FileLocation.LOCAL);
                }
            }.execute();

        } else if (NetworkHelper.isNodeAddress(videoUrlString)) {
            // Node addresses are streamed directly, with no background check.
            playFragmentView.playUrl(videoUri, FileLocation.NODE);
        } else {
            // Checks in the background whether the host is a local IP address; the result chooses
            // between streaming and downloading.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) throws Exception {
                    return NetworkHelper.isLocalIpAddress(videoUri);
                }

                @Override
                protected void onSuccess(Boolean result) {
                    // Non-local hosts are streamed; a local-address URL is copied into a cache-dir
                    // file named after its last path segment and then played as LOCAL.
                    if (!result) {
                        playFragmentView.playUrl(videoUri, FileLocation.ANOTHER);
                    } else {
                        new SimpleTask() {

                            @Override
                            protected void doInBackground() throws Exception {
                                InputStream inputStream = new UrlLoader(videoUrlString).getInputStream();
                                localVideoFile = FileHelper.createCacheDirFile(inputStream, videoUri.getLastPathSegment(), getActivity());
                                FileHelper.validate(localVideoFile);
                                // Marks the copy for deletion in onDestroy.
                                isTemporaryFileCreated = true;
                            }

                            @Override
                            protected void onError(Throwable error) {
                                super.onError(error);
                                playFragmentView.hideSpinner();
                                ErrorUiNotifier.showDialog(1380, "general.operation_failed");
                            }

                            @Override
                            protected void onPreExecute() {
                                playFragmentView.showSpinner();
                            }

                            @Override
                            protected void onSuccess() {
                                playFragmentView.hideSpinner();
                                playFragmentView.playUrl(Uri.fromFile(localVideoFile), FileLocation.LOCAL);
                            }
                        }.execute();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the XML root are not applied.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_media_player, null);
        playFragmentView = new PlayFragmentView(this, view);
        // Looked up in the activity; when absent, addHideMainToolbarListener does nothing.
        mainToolbarView = getActivity().findViewById(R.id.main_toolbar);
        loadVideoFile();
        return view;
    }

    @Override
    public void onDestroy() {
        // Only a temporary download is deleted; cached copies stay.
        if (isTemporaryFileCreated && (localVideoFile != null)) {
            localVideoFile.delete();
        }

        RenderValues renderValues = new RenderValues();
        NavEventsUtils.runEvents(getOnCloseEvents(), NavEvent.NavEventType.CLOSE, renderValues, getActivity());
        // Calling the parent directly is what sets MediaNavFragment's destroyed flag, so its
        // onStart will not autoplay a new player.
        if (getParentFragment() != null) {
            getParentFragment().onActivityResult(MediaNavFragment.MEDIA_NAV_FRAGMENT_REQUEST_CODE, MEDIA_PLAYER_FRAGMENT_DESTROYED_RESULT_CODE, null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Playback is paused before the position is read, so the saved position is where playback
        // stopped.
        playFragmentView.pausePlaying();
        playFragmentView.removeControllerFromView();
        currentVideoPosition = playFragmentView.getCurrentPosition();
        wasManuallyPaused = playFragmentView.isManuallyPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts only if the user had not paused it; the position is restored either
        // way.
        if (!wasManuallyPaused) {
            playFragmentView.reStartPlaying();
        }
        playFragmentView.setCurrentPosition(currentVideoPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        playFragmentView.addVideoViewControllers();
        // Applies the current orientation each time the fragment starts, since onStop always
        // leaves fullscreen.
        manageScreenConfiguration(getResources().getConfiguration());
    }

    @Override
    public void onStop() {
        if (playFragmentView != null) {
            playFragmentView.stopVideoPlaybackEventually();
        }
        // Undoes fullscreen and the toolbar listener, so the host screen returns to normal once
        // the player is no longer visible.
        removeHideMainToolbarListener();
        showSystemUi();
        super.onStop();
    }

    protected boolean shouldCache() {
        return getArguments().getBoolean("cache");
    }

    /**
     * Overload without caching.
     */
    public static MediaPlayerFragment newInstance(String url, ArrayList<NavEvent> events) {
        return (newInstance(url, false, events));
    }

    /**
     * Overload without caching and without close events.
     */
    public static MediaPlayerFragment newInstance(String url) {
        return newInstance(url, null);
    }
}
