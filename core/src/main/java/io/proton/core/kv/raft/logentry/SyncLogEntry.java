/*
 * A Raft log entry carrying an opaque byte marker, serialized as a length followed by the bytes
 * and compared by content.
 */
package io.proton.core.kv.raft.logentry;

import io.proton.common.io.Writable;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class SyncLogEntry implements LogEntry {
  private byte[] syncMark;

  public SyncLogEntry() {
  }

  public SyncLogEntry(byte[] syncMark) {
    this.syncMark = syncMark;
  }

  public byte[] syncMark() {
    return syncMark;
  }

  /**
   * Needs syncMark to be set, through the byte constructor or read; the length prefix lets read
   * size its buffer before readFully.
   */
  @Override
  public void write(DataOutput out) throws IOException {
    Writable.writeInt(out, syncMark.length);
    out.write(syncMark);
  }

  @Override
  public void read(DataInput in) throws IOException {
    int len = Writable.readInt(in);
    syncMark = new byte[len];
    in.readFully(syncMark);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("syncMark", Bytes.toReadable(syncMark))
      .toString();
  }

  /**
   * Compares marker contents rather than array identity, so an entry read back from a stream
   * equals the one written; hashCode uses the same contents.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SyncLogEntry)) return false;
    SyncLogEntry that = (SyncLogEntry) o;
    return Arrays.equals(syncMark, that.syncMark);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(syncMark);
  }

  @Override
  public LogEntryType logEntryType() {
    return LogEntryType.SYNC;
  }
}
