/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer2, exoplayer-core/-ui), which no registry
 * here serves. It decodes and renders nothing: it keeps the player state, the play flag, a clock-driven
 * position and the duration read from the file, and calls the listeners as ExoPlayer does. Only the
 * members PlayActivity and PlayMusicActivity use are here.
 */
package com.google.android.exoplayer2.trackselection;

import android.os.Parcel;
import android.os.Parcelable;

public class DefaultTrackSelector {

    public static final class Parameters implements Parcelable {
        public static final Creator<Parameters> CREATOR = new Creator<Parameters>() {
            @Override
            public Parameters createFromParcel(Parcel in) {
                return new Parameters();
            }

            @Override
            public Parameters[] newArray(int size) {
                return new Parameters[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    public static final class ParametersBuilder {
        public Parameters build() {
            return new Parameters();
        }
    }
}
