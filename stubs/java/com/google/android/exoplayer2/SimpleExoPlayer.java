/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer2, exoplayer-core/-ui), which no registry
 * here serves. It decodes and renders nothing: it keeps the player state, the play flag, a clock-driven
 * position and the duration read from the file, and calls the listeners as ExoPlayer does. Only the
 * members PlayActivity and PlayMusicActivity use are here.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    // position at clockBase; while playing in the ready state it advances with the clock
    private long position;
    private long clockBase;
    private long duration = C.TIME_UNSET;
    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Opens the file behind the source: a readable file gets ready with its duration, else an error. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // This stub ignores resetState; ExoPlayer drops the old timeline and manifest when it is
        // true.
        if (resetPosition) {
            position = 0;
        }
        setState(STATE_BUFFERING);
        final Uri uri = ((ExtractorMediaSource) mediaSource).getUri();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    duration = readDuration(uri);
                } catch (IOException | RuntimeException e) {
                    setState(STATE_IDLE);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                    return;
                }
                setState(STATE_READY);
            }
        });
    }

    private long readDuration(Uri uri) throws IOException {
        InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null
                ? new java.io.FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        in.close();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? C.TIME_UNSET : Long.parseLong(value);
        } catch (RuntimeException e) {
            return C.TIME_UNSET;
        } finally {
            retriever.release();
        }
    }

    private boolean isAdvancing() {
        return playWhenReady && state == STATE_READY;
    }

    private void setState(int newState) {
        position = getContentPosition();
        clockBase = SystemClock.elapsedRealtime();
        state = newState;
        scheduleEnd();
        // This stub notifies listeners even when the state is unchanged; ExoPlayer reports only a
        // change.
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (isAdvancing() && duration != C.TIME_UNSET) {
            handler.postDelayed(endOfMedia, Math.max(0, duration - position));
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            position = getContentPosition();
            clockBase = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // This stub ignores windowIndex; ExoPlayer seeks within the given window.
        position = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        if (duration != C.TIME_UNSET) {
            position = Math.min(position, duration);
        }
        clockBase = SystemClock.elapsedRealtime();
        // This stub moves from ended back to ready silently; ExoPlayer reports buffering and then
        // ready through onPlayerStateChanged.
        if (state == STATE_ENDED && position < duration) {
            state = STATE_READY;
        }
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            listener.onSeekProcessed();
        }
    }

    @Override
    public int getCurrentWindowIndex() {
        // This stub always returns 0; ExoPlayer returns the window being played.
        return 0;
    }

    @Override
    public long getContentPosition() {
        long now = position;
        if (isAdvancing()) {
            now += SystemClock.elapsedRealtime() - clockBase;
        }
        return duration == C.TIME_UNSET ? now : Math.min(now, duration);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = STATE_IDLE;
    }
}
