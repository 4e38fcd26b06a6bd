/*
 * Defines per-namespace file metadata operations: block lookup for a byte range, plus rename and
 * delete of files and of directories. Each call takes a store Context and may throw MetaException,
 * and implementations are Closeable.
 */
package io.proton.core.meta.file;

import io.proton.common.entity.MetaURI;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaException;
import io.proton.core.meta.store.Context;

import java.io.Closeable;
import java.util.List;

public interface FileHandler extends Closeable {
    Namespace namespace();

    List<BlockInfo> getBlocks(Context ctx, MetaURI uri, long offset, long length)
            throws MetaException;

    void renameFile(Context ctx, MetaURI src, MetaURI dst) throws MetaException;

    void renameDir(Context ctx, MetaURI srcDir, MetaURI dstDir) throws MetaException;

    void deleteFile(Context ctx, MetaURI src) throws MetaException;

    void deleteDir(Context ctx, MetaURI srcDir) throws MetaException;
}
