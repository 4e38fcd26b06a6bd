/*
 * Wraps an ObjectOutputStream built with its final flag set to true and forwards writes, position
 * and close to it. It reports auto-commit and returns null commit data, so a caller has nothing to
 * hand to commitFile later.
 */
package io.proton.core.bfs.object;

import io.proton.common.conf.Conf;
import io.proton.common.object.ObjectOutputStream;
import io.proton.common.object.ObjectStorage;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSOutputStream;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.fs.Path;

public class CompletedFSOutputStream extends FSOutputStream {
  private final ObjectOutputStream stream;

  public CompletedFSOutputStream(
      ObjectStorage storage, ExecutorService threadPool, Conf conf, Path dest) {
    this.stream = new ObjectOutputStream(storage, threadPool, conf, dest.toUri(), true);
  }

  @Override
  public long pos() throws IOException {
    return stream.totalWroteSize();
  }

  @Override
  public boolean autoCommit() {
    return true;
  }

  @Override
  public CommitData commitData() throws IOException {
    // Null, matching autoCommit returning true: callers get nothing to pass to commitFile or
    // abortFile for this stream.
    return null;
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
    stream.close();
  }
}
