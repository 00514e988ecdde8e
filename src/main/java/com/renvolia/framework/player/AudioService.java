package com.renvolia.framework.player;

import android.app.Service;

/**
 * Base of the framework's playback services (live, on-demand and cast). AudioLibrary names the
 * player a service's binder uses: NATIVE for android.media.MediaPlayer, EXO for ExoPlayer.
 */
public abstract class AudioService extends Service {

    public enum AudioLibrary {
        NATIVE, EXO
    }
}
