package io.proton.core.meta.store;

import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * A directory entry: the type and id of the inode a name points to.
 */
public class Entry {
    private final INodeType type;
    private final long inode;

    public Entry(INodeType type, long inode) {
        this.type = type;
        this.inode = inode;
    }

    public INodeType type() {
        return type;
    }

    public long inode() {
        return inode;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("inode", inode)
                .toString();
    }
}
