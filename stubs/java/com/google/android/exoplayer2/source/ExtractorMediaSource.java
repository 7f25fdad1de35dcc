/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer2, exoplayer-core/-ui), which no registry
 * here serves. It decodes and renders nothing: it keeps the player state, the play flag, a clock-driven
 * position and the duration read from the file, and calls the listeners as ExoPlayer does. Only the
 * members PlayActivity and PlayMusicActivity use are here.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
