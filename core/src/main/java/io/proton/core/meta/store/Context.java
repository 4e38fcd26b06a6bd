/*
 * Carries the group and owner on whose behalf a metadata store call runs, plus an optional MetaOp
 * naming the operation. Callers either reuse the shared instances below or build one per user, and
 * no instance changes after it is built.
 */
package io.proton.core.meta.store;

import io.proton.core.meta.server.MetaOp;
import io.proton.shaded.com.google.common.base.MoreObjects;

public class Context {

    /**
     * Built through the public constructor, so its metaOp is null, and any code that reads
     * metaOp() must allow for that.
     */
    public static final Context DEFAULT = new Context("root", "admin");

    /**
     * One shared context per operation, each with group root and owner admin, the same values as
     * the store's default root group and owner.
     */
    public static final Context OPEN_FILE = Context.of(MetaOp.OPEN_FILE);
    public static final Context GET_FILE_STATUS = Context.of(MetaOp.GET_FILE_STATUS);
    public static final Context GET_BLOCKS = Context.of(MetaOp.GET_BLOCKS);
    public static final Context COMMIT_FILE = Context.of(MetaOp.COMMIT_FILE);
    public static final Context LOAD_FILE = Context.of(MetaOp.LOAD_FILE);
    public static final Context DELETE = Context.of(MetaOp.DELETE);
    public static final Context MKDIRS = Context.of(MetaOp.MKDIRS);
    public static final Context LOAD_DIRS = Context.of(MetaOp.LOAD_DIRS);
    public static final Context LIST = Context.of(MetaOp.LIST);
    public static final Context RENAME = Context.of(MetaOp.RENAME);
    public static final Context SYNC = Context.of(MetaOp.SYNC);

    private final String group;
    private final String owner;

    private final MetaOp metaOp;

    public Context(String group, String owner) {
        this(group, owner, null);
    }

    private Context(String group, String owner, MetaOp metaOp) {
        this.group = group;
        this.owner = owner;
        this.metaOp = metaOp;
    }

    public String group() {
        return group;
    }

    public String owner() {
        return owner;
    }

    public MetaOp metaOp() {
        return metaOp;
    }

    /**
     * Always uses group root and owner admin; only the operation varies.
     */
    public static Context of(MetaOp op) {
        return new Context("root", "admin", op);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("group", group)
                .add("owner", owner)
                .add("metaOp", metaOp)
                .toString();
    }
}
