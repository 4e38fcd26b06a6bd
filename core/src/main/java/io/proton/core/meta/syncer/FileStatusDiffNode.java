/*
 * Wraps a FileStatus as a DiffNode named by the basename of its src path. The basename is computed
 * once, at creation, so it can be matched by name against other nodes.
 */
package io.proton.core.meta.syncer;

import io.proton.common.entity.MetaURI;
import io.proton.core.entity.FileStatus;
import io.proton.shaded.com.google.common.base.Preconditions;

public class FileStatusDiffNode implements DiffNode<FileStatus> {
    private final FileStatus fileStatus;
    private final String basename;

    private FileStatusDiffNode(FileStatus fileStatus, String basename) {
        this.fileStatus = fileStatus;
        this.basename = basename;
    }

    public static FileStatusDiffNode of(FileStatus fileStatus) {
        // A null status is rejected with NullPointerException before its path is parsed.
        Preconditions.checkNotNull(fileStatus, "FileStatus cannot be null");
        String name = MetaURI.of(fileStatus.src()).basename();
        return new FileStatusDiffNode(fileStatus, name);
    }

    @Override
    public String name() {
        return basename;
    }

    @Override
    public FileStatus node() {
        return fileStatus;
    }
}
