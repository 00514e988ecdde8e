/*
 * Wraps AudioManager registration of the lock screen remote control: each call takes the
 * RemoteControlClient held inside a RemoteControlClientCompat and passes it to the AudioManager.
 */
package com.renvolia.framework.player;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the AudioManager, so the lock screen shows it.
 */
public class RemoteControlHelper {

    /**
     * A null manager or null client turns either call into a no-op instead of an exception.
     */
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        if (audioManager == null || remoteControlClient == null) {
            return;
        }
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        if (audioManager == null || remoteControlClient == null) {
            return;
        }
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
