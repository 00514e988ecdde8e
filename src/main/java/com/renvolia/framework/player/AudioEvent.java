package com.renvolia.framework.player;

import android.os.Bundle;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.util.EventObject;

/**
 * A change of a player's state, from a live (LIVE) or on-demand (ON_DEMAND) player. bundle holds
 * the event's data where it has any: "metadata" for METADATA, the progress values for PROGRESS.
 */
public class AudioEvent extends EventObject {

    public enum AudioType {
        LIVE, ON_DEMAND
    }

    public final PlayerState state;
    public final AudioType type;
    /**
     * Null when the event carries no data, as from the three-argument constructor.
     */
    public final Bundle bundle;

    public AudioEvent(Object source, PlayerState state, AudioType type) {
        this(source, state, type, null);
    }

    public AudioEvent(Object source, PlayerState state, AudioType type, Bundle bundle) {
        super(source);
        this.state = state;
        this.type = type;
        this.bundle = bundle;
    }

    @Override
    public String toString() {
        // Leaves out the source and the bundle.
        return "AudioEvent(" + state + ", " + type + ")";
    }
}
