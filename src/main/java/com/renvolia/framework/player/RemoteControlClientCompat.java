package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock screen remote control of releases before the media session (API 26 and below uses it
 * here), over android.media.RemoteControlClient.
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient remoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        remoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Package-private so that code in this package, such as RemoteControlHelper, can register the
     * wrapped platform client with the AudioManager.
     */
    RemoteControlClient getActualRemoteControlClient() {
        return remoteControlClient;
    }

    public void setPlaybackState(int state) {
        remoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        remoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * @param startEmpty drop the metadata set before
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // Each call wraps a new platform editor, and nothing reaches the remote control until
        // apply() is called on it. With startEmpty false, keys that are not put again keep their
        // earlier values.
        return new MetadataEditorCompat(remoteControlClient.editMetadata(startEmpty));
    }

    /**
     * Collects metadata for the remote control; apply() sends it.
     */
    public static class MetadataEditorCompat {

        /** The key of the artwork bitmap. */
        public static final int METADATA_KEY_ARTWORK = 100;

        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        /**
         * Returns this, so puts can be chained before apply().
         */
        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        /**
         * Sends all the values put since editMetadata in one update.
         */
        public void apply() {
            editor.apply();
        }
    }
}
