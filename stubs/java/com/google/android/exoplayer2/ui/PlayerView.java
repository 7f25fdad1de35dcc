/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer2, exoplayer-core/-ui), which no registry
 * here serves. It decodes and renders nothing: it keeps the player state, the play flag, a clock-driven
 * position and the duration read from the file, and calls the listeners as ExoPlayer does. Only the
 * members PlayActivity and PlayMusicActivity use are here.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/** Draws no video. Media keys pause, resume and seek the player, as ExoPlayer's controller does. */
public class PlayerView extends FrameLayout {
    private Player player;
    private PlayerControlView.VisibilityListener visibilityListener;
    private boolean controllerVisible;

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void showController() {
        setControllerVisible(true);
    }

    public void hideController() {
        setControllerVisible(false);
    }

    public boolean isControllerVisible() {
        return controllerVisible;
    }

    private void setControllerVisible(boolean visible) {
        if (controllerVisible != visible) {
            controllerVisible = visible;
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(visible ? VISIBLE : GONE);
            }
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                player.setPlayWhenReady(!player.getPlayWhenReady());
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.setPlayWhenReady(true);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.setPlayWhenReady(false);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                player.seekTo(player.getCurrentWindowIndex(), player.getContentPosition() + 15000);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                player.seekTo(player.getCurrentWindowIndex(), Math.max(0, player.getContentPosition() - 5000));
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        showController();
        return true;
    }
}
