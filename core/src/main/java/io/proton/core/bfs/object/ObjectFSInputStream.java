/*
 * Adapts a Hadoop FSDataInputStream to FSInputStream by passing each call straight through,
 * closing included.
 */
package io.proton.core.bfs.object;

import io.proton.core.bfs.FSInputStream;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * FSInputStream over a stream that RawFileSystem opened.
 */
public class ObjectFSInputStream extends FSInputStream {
  private final FSDataInputStream in;

  public ObjectFSInputStream(FSDataInputStream in) {
    this.in = in;
  }

  @Override
  public int read() throws IOException {
    return in.read();
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    return in.read(buf, off, len);
  }

  @Override
  public long pos() throws IOException {
    // The position is the file position, not an offset within the opened range.
    return in.getPos();
  }

  @Override
  public void seek(long pos) throws IOException {
    in.seek(pos);
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
