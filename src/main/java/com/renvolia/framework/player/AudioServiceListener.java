package com.renvolia.framework.player;

import android.content.Context;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * Told by a player of its state and errors. getContext gives the Context the player works in.
 */
public interface AudioServiceListener {

    void setState(PlayerState state);

    void setError(String error);

    Context getContext();
}
