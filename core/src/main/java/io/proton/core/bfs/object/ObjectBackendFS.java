/*
 * Adapts a RawFileSystem on an object store to the BackendFS interface. It turns string paths into
 * Hadoop Paths, and raw statuses into FileStatus values stamped with the configured block size and
 * replication. initialize must run first because it creates rawfs. Every other call except conf,
 * workingDir and close first checks the shared closed flag. Files are written through one of two
 * output streams, chosen by autoCommit. For the uncommitted kind, the caller later passes its
 * ObjectCommitData to commitFile to finish the multipart upload, or to abortFile to drop it.
 */
package io.proton.core.bfs.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.entity.FileStatus;
import io.proton.fs.FSUtils;
import io.proton.fs.RawFileStatus;
import io.proton.fs.RawFileSystem;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterators;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectBackendFS implements BackendFS {
  private static final Logger LOG = LoggerFactory.getLogger(ObjectBackendFS.class);

  /**
   * Set once by close; checkState reads it so that every filesystem operation fails with
   * IOException after shutdown.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);
  private Conf conf;
  protected RawFileSystem rawfs;
  /**
   * Block size and replication are read from namespace config rather than from the store, and are
   * stamped onto every FileStatus that getFileStatus, getFileStatusOrNull and list return.
   */
  private int blockSize;
  private int replication;

  @Override
  public void initialize(URI uri, Conf conf) throws IOException {
    this.conf = conf;
    this.blockSize = conf.get(NsConfKeys.NS_BLOCK_SIZE);
    this.replication = conf.get(NsConfKeys.NS_BLOCK_REPLICATION);

    rawfs = new RawFileSystem();
    // The Conf is converted into a Hadoop Configuration before the raw file system is initialized
    // with it.
    rawfs.initialize(uri, FSUtils.toHadoopConf(conf));
  }

  @Override
  public Conf conf() {
    return conf;
  }

  @Override
  public String workingDir() {
    return rawfs.getWorkingDirectory().toUri().toString();
  }

  private void checkState() throws IOException {
    if (closed.get()) {
      throw new IOException("The backend object storage RawFileSystem is already closed.");
    }
  }

  @Override
  public FSInputStream open(String path) throws IOException {
    checkState();
    return new ObjectFSInputStream(rawfs.open(new Path(path)));
  }

  @Override
  public FSInputStream open(String path, byte[] expectedChecksum, Range range) throws IOException {
    checkState();
    return new ObjectFSInputStream(rawfs.open(new Path(path), expectedChecksum, range));
  }

  @Override
  public FSOutputStream create(String path, boolean overwrite, boolean autoCommit)
      throws IOException {
    checkState();
    Path file = new Path(path);
    Path parent = file.getParent();
    // An existing directory always fails, and an existing file fails unless overwrite is set. A
    // missing file fails only if its parent exists and is not a directory; a missing parent is
    // allowed through.
    FileStatus fileStatus = getFileStatusOrNull(path);
    if (fileStatus != null) {
      if (fileStatus.isDir()) {
        throw new FileAlreadyExistsException(path + " is a directory");
      }
      if (!overwrite) {
        throw new FileAlreadyExistsException(path + " already exists");
      }
    } else {
      if (parent != null) {
        FileStatus parentStatus = getFileStatusOrNull(parent.toString());
        if (parentStatus != null && !parentStatus.isDir()) {
          throw new ParentNotDirectoryException(parent + " is not a directory");
        }
      }
    }
    // True gives a stream that needs no commit step. False gives one whose commitData, read after
    // close, must go to commitFile or abortFile.
    if (autoCommit) {
      return new CompletedFSOutputStream(rawfs.storage(), rawfs.uploadThreadPool(), conf, file);
    }
    return new UncompletedFSOutputStream(rawfs.storage(), rawfs.uploadThreadPool(), conf, file);
  }

  @Override
  public byte[] commitFile(CommitData commitData) throws IOException {
    checkState();
    Preconditions.checkArgument(
        commitData instanceof ObjectCommitData,
        "CommitData %s is not the expected %s",
        commitData,
        ObjectCommitData.class.getName());
    ObjectCommitData data = (ObjectCommitData) commitData;
    // An empty parts list is rejected here, before completeUpload is called on the storage.
    Preconditions.checkArgument(
        data.parts() != null && data.parts().size() > 0,
        "Multi-upload parts list cannot be null or empty");
    return rawfs.storage().completeUpload(data.key(), data.uploadId(), data.parts());
  }

  @Override
  public void abortFile(CommitData commitData) throws IOException {
    checkState();
    Preconditions.checkArgument(
        commitData instanceof ObjectCommitData,
        "CommitData %s is not the expected %s",
        commitData,
        ObjectCommitData.class.getName());
    ObjectCommitData data = (ObjectCommitData) commitData;
    // Unlike commitFile, the parts list is not checked here; aborting uses only the key and the
    // upload id.
    LOG.info("Start to abort file, commit data: {}", data);
    rawfs.storage().abortMultipartUpload(data.key(), data.uploadId());
  }

  @Override
  public FileStatus getFileStatus(String path) throws IOException {
    checkState();
    // Cast to RawFileStatus to reach checksum(); getFileStatusOrNull gets that type directly from
    // rawfs.
    RawFileStatus fileStatus = (RawFileStatus) rawfs.getFileStatus(new Path(path));
    return FileStatus.of(fileStatus, fileStatus.checksum(), blockSize, replication);
  }

  @Override
  public FileStatus getFileStatusOrNull(String path) throws IOException {
    checkState();
    RawFileStatus fileStatus = rawfs.getFileStatusOrNull(new Path(path));
    if (fileStatus != null) {
      return FileStatus.of(fileStatus, fileStatus.checksum(), blockSize, replication);
    }
    return null;
  }

  @Override
  public Iterator<FileStatus> list(String path, boolean recursive) throws IOException {
    // The closed check runs only when list is called, not again while iterating.
    checkState();
    return Iterators.transform(
        rawfs.listStatus(new Path(path), recursive),
        status -> FileStatus.of(status, status.checksum(), blockSize, replication));
  }

  @Override
  public void mkdirs(String path) throws IOException {
    checkState();
    // rawfs reports failure by returning false; this method turns that into an IOException, so it
    // returns only on success.
    boolean result = rawfs.mkdirs(new Path(path));
    if (!result) {
      throw new IOException(String.format("Failed to mkdirs %s", path));
    }
  }

  @Override
  public void rename(String src, String dst) throws IOException {
    checkState();
    boolean result = rawfs.rename(new Path(src), new Path(dst));
    if (!result) {
      throw new IOException(String.format("Failed to rename src %s to dst %s", src, dst));
    }
  }

  @Override
  public boolean delete(String path, boolean recursive) throws IOException {
    checkState();
    // Unlike mkdirs and rename, delete hands the boolean result back to the caller instead of
    // throwing.
    return rawfs.delete(new Path(path), recursive);
  }

  @Override
  public void close() throws IOException {
    // compareAndSet lets only the first call close rawfs, so repeated close calls do nothing. The
    // null check covers close being called before initialize.
    if (closed.compareAndSet(false, true) && rawfs != null) {
      rawfs.close();
    }
  }

  /**
   * Callback shape for committing one file from its CommitData.
   */
  interface FileCommitter {
    void commit(CommitData commitData) throws IOException;
  }
}
