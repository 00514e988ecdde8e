package com.renvolia.framework.player;

/**
 * Gets the StreamTitle of each ICY metadata block a data source takes out of a stream.
 */
public interface IcyMetadataCallback {

    /**
     * Gets only the StreamTitle of a block, not the block's other fields.
     */
    void playerMetadata(String metaData);
}
