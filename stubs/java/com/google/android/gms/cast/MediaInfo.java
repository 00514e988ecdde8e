/*
 * Stand-in for Google Cast (MediaInfo): an item to load on the Cast receiver (content URL, MIME
 * type, stream type, metadata and custom data), made with MediaInfo.Builder.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {

    /** A stream with a known end, which the receiver can seek in; 0 means no stream type was set. */
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private final String contentType;
    private final int streamType;
    private final MediaMetadata metadata;
    private final JSONObject customData;

    private MediaInfo(Builder builder) {
        contentId = builder.contentId;
        contentType = builder.contentType;
        streamType = builder.streamType;
        metadata = builder.metadata;
        customData = builder.customData;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {

        private final String contentId;
        private String contentType;
        private int streamType;
        private MediaMetadata metadata;
        private JSONObject customData;

        /** @param contentId The content URL */
        public Builder(String contentId) {
            // Any content id is kept here; the Cast library throws IllegalArgumentException on a
            // null or empty one.
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }

    }

}
