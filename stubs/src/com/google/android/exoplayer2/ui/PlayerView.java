/*
 * Stand-in for ExoPlayer 2's PlayerView (a renderer's view, which can't be had here). Instead of
 * video it shows which media the player holds and whether it plays. Like the real view it
 * inflates the controller layout named by the app:controller_layout_id attribute, and a tap
 * shows or hides it when the controller is in use.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private final TextView screen;
    private final View controller;
    private Player player;
    private boolean useController = true;
    private PlayerControlView.VisibilityListener visibilityListener;

    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onLoadingChanged(boolean isLoading) {
            showState();
        }
    };

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        // A text line naming the media URI with a play or pause sign stands in for the video
        // surface the library renders into.
        screen = new TextView(context);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        screen.setMinHeight((int) (180 * getResources().getDisplayMetrics().density));
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int layout = attrs == null ? 0 : attrs.getAttributeResourceValue(APP_NS, "controller_layout_id", 0);
        // With no controller_layout_id there is no controller here, whereas the library falls back
        // to its default control layout.
        controller = layout == 0 ? null : LayoutInflater.from(context).inflate(layout, this, false);
        if (controller != null) {
            addView(controller);
        }
        setOnClickListener(v -> {
            if (useController && controller != null) {
                // The controller stays shown until tapped again; the library hides it after a
                // timeout.
                setControllerVisible(controller.getVisibility() != VISIBLE);
            }
        });
        showState();
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        showState();
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (controller != null) {
            setControllerVisible(useController);
        }
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    private void setControllerVisible(boolean visible) {
        controller.setVisibility(visible ? VISIBLE : GONE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(controller.getVisibility());
        }
    }

    private void showState() {
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        if (item == null) {
            screen.setText("");
        } else {
            screen.setText((player.isPlaying() ? "\u25B6 " : "\u23F8 ") + item.uri);
        }
    }
}
