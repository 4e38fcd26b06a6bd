/*
 * Identifies one cached page as a block id plus a page index within that block. It serves as the
 * cache key, through ENCODER, and as the lock id in PageCache.
 */
package io.proton.core.data.cache.page;

import io.proton.cache.encoders.Encoder;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Objects;

public class PageId {
    public static final Encoder<PageId> ENCODER = new Encoder<PageId>() {
        @Override
        public byte[] encode(PageId data) {
            return PageId.toBytes(data);
        }

        @Override
        public PageId decode(byte[] data) {
            return PageId.fromBytes(data);
        }
    };

    private final long blockId;
    private final int pageIndex;

    public PageId(long blockId, int pageIndex) {
        this.blockId = blockId;
        this.pageIndex = pageIndex;
    }

    /**
     * The fixed 12-byte layout puts the 8-byte blockId at offset 0 and the 4-byte pageIndex at
     * offset 8. fromBytes reads the same offsets back, so the two methods are inverses.
     */
    public static byte[] toBytes(PageId pageId) {
        byte[] dst = new byte[12];
        Bytes.putLong(dst, 0, pageId.blockId);
        Bytes.putInt(dst, 8, pageId.pageIndex);
        return dst;
    }

    public static PageId fromBytes(byte[] b) {
        return new PageId(Bytes.toLong(b, 0), Bytes.toInt(b, 8));
    }

    public long blockId() {
        return blockId;
    }

    public int pageIndex() {
        return pageIndex;
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("blockId", blockId)
                .add("pageIndex", pageIndex).toString();
    }

    @Override
    public int hashCode() {
        // equals and hashCode both use the two fields, so two ids built separately for the same
        // page match as keys.
        return Objects.hashCode(blockId, pageIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageId)) {
            return false;
        }
        PageId other = (PageId) o;
        return blockId == other.blockId && pageIndex == other.pageIndex;
    }
}
