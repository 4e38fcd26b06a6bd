/*
 * Describes one inode of the metadata store: its id, parent id and name, whether it is a file or
 * directory, its commit state, permission mode, owner and group, times, length and checksum.
 * Instances are created only through Builder, whose build() checks every field before it calls the
 * private constructor. To change an existing record, call Builder.copy(old), override the fields
 * that differ, then call build(). Equality and hashing cover all twelve fields and compare the
 * checksum by content.
 */
package io.proton.core.meta.store;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;

public class INodeInfo {

    private final long inode;             // INode id

    private final long parentInode;       // Parent INode id
    private final String name;            // INode name

    private final INodeType inodeType;    // INode type
    private final INodeState inodeState;                // INode state

    /**
     * Stored as a decimal number whose last three digits are each 0 to 7, so 755 means seven
     * hundred fifty-five rather than octal 0755; Builder.validMode also accepts a leading 1, up to
     * 1777.
     */
    private final int mode;               // INode mode, must be xyz format, x read, y write, z executable
    private final String group;
    private final String owner;

    private final long accessTime;        // INode access time

    private final long modifiedTime;      // INode modified time

    private final long length;            // File total length, bytes

    /**
     * The array is stored as passed, without a copy, so changing it after build() also changes
     * this record and its hashCode.
     */
    private final byte[] checksum;        // File checksum, bytes

    private INodeInfo(long inode, long parentInode, String name, INodeType inodeType,
                      INodeState inodeState, int mode, String group, String owner,
                      long accessTime, long modifiedTime, long length, byte[] checksum) {
        this.inode = inode;
        this.parentInode = parentInode;
        this.name = name;
        this.inodeType = inodeType;
        this.inodeState = inodeState;
        this.mode = mode;
        this.group = group;
        this.owner = owner;
        this.accessTime = accessTime;
        this.modifiedTime = modifiedTime;
        this.length = length;
        this.checksum = checksum;
    }

    public long inode() {
        return inode;
    }

    public long parentInode() {
        return parentInode;
    }

    public String name() {
        return name;
    }

    public INodeType inodeType() {
        return inodeType;
    }

    public INodeState inodeState() {
        return inodeState;
    }

    public int mode() {
        return mode;
    }

    public String group() {
        return group;
    }

    public String owner() {
        return owner;
    }

    public long accessTime() {
        return accessTime;
    }

    public long modifiedTime() {
        return modifiedTime;
    }

    public long length() {
        return length;
    }

    public byte[] checksum() {
        return checksum;
    }

    /**
     * Exactly one of isDir and isFile is true, because build() rejects a null type and the enum
     * has only these two values.
     */
    public boolean isDir() {
        return this.inodeType == INodeType.DIR;
    }

    public boolean isFile() {
        return this.inodeType == INodeType.FILE;
    }

    /**
     * Arrays.hashCode hashes the checksum by content, so two records with equal but distinct
     * checksum arrays share a hash, which agrees with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(inode, parentInode, name, inodeType, inodeState, mode, group, owner,
                accessTime, modifiedTime, length, Arrays.hashCode(checksum));
    }

    /**
     * Objects.equals boxes the primitive fields and compares their values; the checksum is
     * compared element by element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof INodeInfo)) return false;
        INodeInfo that = (INodeInfo) o;
        return Objects.equals(inode, that.inode) &&
                Objects.equals(parentInode, that.parentInode) &&
                Objects.equals(name, that.name) &&
                Objects.equals(inodeType, that.inodeType) &&
                Objects.equals(inodeState, that.inodeState) &&
                Objects.equals(mode, that.mode) &&
                Objects.equals(group, that.group) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(accessTime, that.accessTime) &&
                Objects.equals(modifiedTime, that.modifiedTime) &&
                Objects.equals(length, that.length) &&
                Arrays.equals(checksum, that.checksum);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("inode", inode)
                .add("parentInode", parentInode)
                .add("name", name)
                .add("inodeType", inodeType)
                .add("inodeState", inodeState)
                .add("mode", mode)
                .add("group", group)
                .add("owner", owner)
                .add("accessTime", accessTime)
                .add("modifiedTime", modifiedTime)
                .add("length", length)
                .add("checksum", checksum)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable staging area for INodeInfo: setters return the builder for chaining, and nothing is
     * checked until build().
     */
    public static class Builder {

        private long inode;             // INode id

        private long parentInode;       // Parent INode id
        private String name;            // INode name

        private INodeType inodeType;    // INode type
        /**
         * Defaults to UNCOMMITTED, so a record built without inodeState(...) starts uncommitted.
         */
        private INodeState inodeState = INodeState.UNCOMMITTED;                // INode state

        private int mode;               // INode mode, must be xyz format, x read, y write, z executable
        private String group;
        private String owner;

        private long accessTime;        // INode access time

        private long modifiedTime;      // INode modified time

        private long length;            // File total length, bytes

        private byte[] checksum;        // File checksum, bytes

        public Builder inode(long inode) {
            this.inode = inode;
            return this;
        }

        public Builder parentInode(long parentInode) {
            this.parentInode = parentInode;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder setDir() {
            return inodeType(INodeType.DIR);
        }

        public Builder setFile() {
            return inodeType(INodeType.FILE);
        }

        public Builder inodeType(INodeType inodeType) {
            this.inodeType = inodeType;
            return this;
        }

        public Builder inodeState(INodeState inodeState) {
            this.inodeState = inodeState;
            return this;
        }

        public Builder mode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder accessTime(long accessTime) {
            this.accessTime = accessTime;
            return this;
        }

        public Builder modifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public Builder checksum(byte[] checksum) {
            this.checksum = checksum;
            return this;
        }

        /**
         * Loads every field from an existing record, including the same checksum array reference,
         * so later setters override only what changes; any setter calls made earlier on this
         * builder are overwritten.
         */
        public Builder copy(INodeInfo inode) {
            this.inode = inode.inode;
            this.parentInode = inode.parentInode;
            this.name = inode.name;
            this.inodeType = inode.inodeType;
            this.inodeState = inode.inodeState;
            this.mode = inode.mode;
            this.group = inode.group;
            this.owner = inode.owner;
            this.accessTime = inode.accessTime;
            this.modifiedTime = inode.modifiedTime;
            this.length = inode.length;
            this.checksum = inode.checksum;
            return this;
        }

        /**
         * Checks the decimal-digit mode form. Example: 644 gives r=6, w=4, x=4 and passes; 1777
         * gives r=(1777/100)%10=7, w=7, x=7 and passes; 680 fails because w=8; 1800 fails the
         * range check.
         */
        static boolean validMode(int mode) {
            if (mode < 0 || mode > 1777) {
                return false;
            }
            // The digit above the hundreds is not examined here; only the range check limits it,
            // to 0 or 1.
            int r = (mode / 100) % 10;
            int w = (mode / 10) % 10;
            int x = mode % 10;
            return r <= 7 && w <= 7 && x <= 7;
        }

        /**
         * Stops at the first failed check, throwing IllegalArgumentException for a bad number or
         * mode and NullPointerException for a missing reference field.
         */
        public INodeInfo build() {
            // Ids start at ROOT_INODE (1), so the default of 0 fails when inode or parentInode was
            // never set; the root record itself must also carry a parent id of at least 1.
            Preconditions.checkArgument(inode >= InodeStore.ROOT_INODE, "inode must be >= %s", InodeStore.ROOT_INODE);
            Preconditions.checkArgument(parentInode >= InodeStore.ROOT_INODE, "parent inode must be >= %s", InodeStore.ROOT_INODE);
            Preconditions.checkNotNull(name, "name cannot be null");
            Preconditions.checkNotNull(inodeType, "inode type cannot be null");
            Preconditions.checkNotNull(inodeState, "inode lock cannot be null");
            Preconditions.checkArgument(validMode(mode), "Invalid mode: %s", mode);
            Preconditions.checkNotNull(group, "group cannot be null");
            Preconditions.checkNotNull(owner, "owner cannot be null");
            // Times default to 0, which passes, so unset times are not caught here.
            Preconditions.checkArgument(accessTime >= 0, "access time must be >= 0");
            Preconditions.checkArgument(modifiedTime >= 0, "modified time must be >= 0");
            Preconditions.checkArgument(length >= 0, "length must be >= 0");
            // A checksum is required for directories too; the store's mkdir supplies
            // Constants.MAGIC_CHECKSUM for them.
            Preconditions.checkNotNull(checksum, "checksum cannot be null");
            return new INodeInfo(inode, parentInode, name, inodeType, inodeState, mode, group, owner,
                    accessTime, modifiedTime, length, checksum);
        }
    }
}
