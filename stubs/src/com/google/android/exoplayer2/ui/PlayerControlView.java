/*
 * Stand-in for ExoPlayer 2's PlayerControlView: only its visibility listener is used.
 */
package com.google.android.exoplayer2.ui;

public final class PlayerControlView {
    private PlayerControlView() {
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
