/*
 * Shows a media nav document and, on autoplay or on request, checks on a background task that the
 * media URL can be reached before it hosts a MediaPlayerFragment in a child container. startPlayer
 * first stops with a no-internet dialog when the device is offline and the URL is a node address.
 * Otherwise a file: URI is validated as a local file, and an http or https URL must answer a HEAD
 * request with status 200. Success swaps in the player fragment and failure shows an unreachable
 * icon. The player reports its own destruction through onActivityResult, which sets a flag that
 * keeps autoplay from starting it again.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.models.navdoc.MediaNavDoc;
import com.prirero.android.ui.views.MediaFragmentView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;

public class MediaNavFragment extends NavFragment<MediaNavDoc, MediaFragmentView> implements NoInternetDialog.NoInternetDialogListener {
    /**
     * Request code that the player fragment passes to its parent's onActivityResult; it is matched
     * together with the player's destroyed result code.
     */
    static final int MEDIA_NAV_FRAGMENT_REQUEST_CODE = 22;

    /**
     * Set once the child player has been destroyed and never cleared here, so after the player
     * closes, onStart no longer autoplays for this fragment instance.
     */
    private boolean mediaPlayerFragmentHasBeenDestroyed;

    /**
     * Created in onCreateView; startPlayer and onDismissDialog use it, so they need the view to
     * exist first.
     */
    protected MediaFragmentView mediaFragmentView;

    private String getMediaUrl() {
        return navDoc.getMediaUrl();
    }

    @Override
    protected void onReloadTriggered() {
    }

    private void startPlayerWhenAutoPlay() {
        // A player already shown keeps playing when the screen starts again.
        if (navDoc.isAutoPlay() && !mediaPlayerFragmentHasBeenDestroyed
                && getChildFragmentManager().findFragmentById(R.id.media_player_container_view) == null) {
            startPlayer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match; any other result only reaches super.
        if ((requestCode == MEDIA_NAV_FRAGMENT_REQUEST_CODE)
            && (resultCode == MediaPlayerFragment.MEDIA_PLAYER_FRAGMENT_DESTROYED_RESULT_CODE)) {
            mediaPlayerFragmentHasBeenDestroyed = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_media_nav);

        mediaFragmentView = new MediaFragmentView(this, navDoc, view);
        mediaFragmentView.setupViews();
        return mediaFragmentView.getView();
    }

    @Override
    public void onDismissDialog() {
        // Closing the no-internet dialog leaves the no-network icon where the player would be.
        mediaFragmentView.displayNoNetworkIcon();
    }

    @Override
    public void onStart() {
        startPlayerWhenAutoPlay();
        super.onStart();
    }

    public void startPlayer() {
        // Only node addresses are blocked while offline; other URLs go on to the reachability
        // check below.
        if (!NetworkHelper.isOnline() && NetworkHelper.isNodeAddress(navDoc.getMediaUrl())) {
            NoInternetDialog dialog = new NoInternetDialog();
            dialog.setNoInternetDialogListener(this);
            dialog.show(getChildFragmentManager(), "no_internet_dialog");
            return;
        }

        mediaFragmentView.showProgressBar();

        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                String mediaUrl = getMediaUrl();
                UriScheme scheme = UriScheme.fromUriString(mediaUrl);
                switch (scheme) {
                    case FILE:
                        // The file: URI becomes a File through java.net.URI; an exception from
                        // validate reaches onError.
                        FileHelper.validate(new File(new URI(mediaUrl)));
                        break;
                    case HTTPS:
                    case HTTP:
                        int statusCode = new UrlLoader(mediaUrl).head();
                        // Any status other than 200, including redirects such as 301, counts as
                        // unreachable.
                        if (statusCode != 200) {
                            throw new IllegalStateException("Video file not found: status code: " + statusCode);
                        }
                        break;
                    default:
                        // Any other scheme is rejected, so onError shows the unreachable icon.
                        throw new MalformedURLException("Unable to parse URI's scheme : " + mediaUrl);
                }
            }

            @Override
            protected void onSuccess() {
                mediaFragmentView.hideProgressBar();
                mediaFragmentView.displayInitialStateIcon();
                // The player fragment starts only after the URL passed the check above.
                startPlayerFragment();
            }

            @Override
            protected void onError(Throwable error) {
                super.onError(error);
                mediaFragmentView.hideProgressBar();
                mediaFragmentView.displayFileNotReachableIcon();
            }
        }.execute();
    }

    protected void startPlayerFragment() {
        // Create new fragment and transaction
        MediaPlayerFragment fragment = MediaPlayerFragment.newInstance(getMediaUrl(), navDoc.shouldCache(), navDoc.getNavEventSpecs());

        // replace swaps out any player already in the container, and without addToBackStack the
        // pop animations are not used by this transaction.
        getChildFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.slide_in_bottom, R.anim.freeze, R.anim.freeze, R.anim.slide_out_bottom)
            .replace(R.id.media_player_container_view, fragment)
            .commit();
    }
}
