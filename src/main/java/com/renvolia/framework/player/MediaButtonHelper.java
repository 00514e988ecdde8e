/*
 * Registers and unregisters a component as the receiver of media button events with the
 * AudioManager. Both methods do nothing when either argument is null, so callers may pass a
 * manager or component not yet set.
 */
package com.renvolia.framework.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of the headset and remote media buttons with the AudioManager.
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        if (audioManager == null || receiver == null) {
            return;
        }
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        if (audioManager == null || receiver == null) {
            return;
        }
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
