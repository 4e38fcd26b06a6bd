/*
 * Holds one block's description in final fields and is created only through Builder, which can
 * start from an existing block via copy and then replace single fields.
 */
package io.proton.core.entity;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * One block of a file: its id, where it starts in the file, its length and the data servers
 * holding it. A block may have no locations, which means it is not cached anywhere.
 */
public class BlockInfo {
    private final long blockId;
    private final long offset;
    private final int numBytes;
    /**
     * Stored and returned as given, never copied, so a change to the array shows in every
     * BlockInfo and Builder that holds it.
     */
    private final BlockLocation[] locations;

    private BlockInfo(long blockId, long offset, int numBytes, BlockLocation[] locations) {
        this.blockId = blockId;
        this.offset = offset;
        this.numBytes = numBytes;
        this.locations = locations;
    }

    public long blockId() {
        return blockId;
    }

    public long offset() {
        return offset;
    }

    public int numBytes() {
        return numBytes;
    }

    public BlockLocation[] locations() {
        return locations;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("blockId", blockId)
                .add("offset", offset)
                .add("numBytes", numBytes)
                .add("locations", Arrays.toString(locations))
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long blockId;
        private long offset;
        private int numBytes;
        /**
         * Defaults to an empty array, so a block built without locations reports zero locations
         * rather than null.
         */
        private BlockLocation[] locations = new BlockLocation[0];

        /**
         * Copies field by field, and the locations array is shared with the source block rather
         * than duplicated.
         */
        public Builder copy(BlockInfo block) {
            this.blockId = block.blockId;
            this.offset = block.offset;
            this.numBytes = block.numBytes;
            this.locations = block.locations;
            return this;
        }

        public Builder blockId(long blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder offset(long offset) {
            this.offset = offset;
            return this;
        }

        public Builder numBytes(int numBytes) {
            this.numBytes = numBytes;
            return this;
        }

        public Builder locations(BlockLocation[] locations) {
            this.locations = locations;
            return this;
        }

        /**
         * Fields left unset keep their defaults: 0 for the id, the offset and the length.
         */
        public BlockInfo build() {
            return new BlockInfo(blockId, offset, numBytes, locations);
        }
    }
}
