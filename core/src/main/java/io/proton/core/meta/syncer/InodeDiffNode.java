/*
 * Wraps an INodeInfo as a DiffNode whose name is read from the inode on every call.
 */
package io.proton.core.meta.syncer;

import io.proton.core.meta.store.INodeInfo;

public class InodeDiffNode implements DiffNode<INodeInfo> {
    private final INodeInfo inode;

    public InodeDiffNode(INodeInfo inode) {
        this.inode = inode;
    }

    @Override
    public String name() {
        return inode.name();
    }

    @Override
    public INodeInfo node() {
        return inode;
    }
}
