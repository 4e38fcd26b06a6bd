/*
 * Writes a file as a multipart upload that is left open for the caller to finish. The inner
 * ObjectOutputStream subclass overrides finishUpload to record the key, upload id and parts as
 * ObjectCommitData. close must run before commitData can be read: the outer stream enforces this
 * with its closed flag, and the inner one with a null check.
 */
package io.proton.core.bfs.object;

import io.proton.common.conf.Conf;
import io.proton.common.object.ObjectOutputStream;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.Part;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSOutputStream;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.fs.Path;

class UncompletedFSOutputStream extends FSOutputStream {
  private final UncompletedObjectOutputStream stream;
  /**
   * Guards commitData, and makes sure close runs the inner stream's close only once.
   */
  private boolean closed = false;

  UncompletedFSOutputStream(
      ObjectStorage storage, ExecutorService threadPool, Conf conf, Path dest) {
    this.stream = new UncompletedObjectOutputStream(storage, threadPool, conf, dest);
  }

  @Override
  public long pos() {
    return stream.totalWroteSize();
  }

  @Override
  public boolean autoCommit() {
    return false;
  }

  @Override
  public CommitData commitData() {
    // Throws IllegalStateException until close has run, because the commit data is set only in
    // finishUpload.
    Preconditions.checkState(closed, "Cannot access commitData in an unclosed stream");
    return stream.commitData();
  }

  @Override
  public void write(int b) throws IOException {
    stream.write(b);
  }

  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    stream.write(buf, off, len);
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      stream.close();
      // Set only after stream.close returns. If close throws, closed stays false and a later close
      // call tries again.
      closed = true;
    }
  }

  private static class UncompletedObjectOutputStream extends ObjectOutputStream {
    private ObjectCommitData commitData = null;

    UncompletedObjectOutputStream(
        ObjectStorage storage, ExecutorService threadPool, Conf conf, Path dest) {
      super(storage, threadPool, conf, dest.toUri(), false);
    }

    @Override
    protected void finishUpload(String key, String uploadId, List<Part> parts) {
      // Records what a later commitFile needs instead of completing the upload here.
      this.commitData = new ObjectCommitData(key, uploadId, parts);
    }

    ObjectCommitData commitData() {
      Preconditions.checkNotNull(
          commitData, "Failed to upload any part or unclose the multipart upload stream.");
      return commitData;
    }
  }
}
