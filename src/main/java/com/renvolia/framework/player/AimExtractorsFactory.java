package com.renvolia.framework.player;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

/**
 * The extractors tried on a progressive live stream (MP3, AAC+). The player library in the build
 * brings no container extractors of its own, so there are none to offer and the stream is read as
 * it comes.
 */
public class AimExtractorsFactory implements ExtractorsFactory {

    @Override
    public Extractor[] createExtractors() {
        // Always an empty array, never null, and a new one on every call.
        return new Extractor[0];
    }
}
