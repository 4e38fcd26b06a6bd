/*
 * A Raft log entry that wraps a batch of key-value operations together with a numeric entry id,
 * serialized as the batch followed by the id.
 */
package io.proton.core.kv.raft.logentry;

import io.proton.core.kv.Batch;
import io.proton.core.kv.raft.RaftUtils;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class WriteLogEntry implements LogEntry {
  private Batch batch;
  private long logEntryId;

  public WriteLogEntry() {
  }

  /**
   * Entries built from a batch get Long.MIN_VALUE as their id; only read assigns a different
   * value.
   */
  public WriteLogEntry(Batch batch) {
    this.batch = batch;
    this.logEntryId = Long.MIN_VALUE;
  }

  public Batch batch() {
    return batch;
  }

  public long logEntryId() {
    return logEntryId;
  }

  /**
   * read consumes the batch and then the 8-byte id, so both sides must keep this order.
   */
  @Override
  public void write(DataOutput out) throws IOException {
    RaftUtils.writeBatch(batch, out);
    out.writeLong(logEntryId);
  }

  @Override
  public void read(DataInput in) throws IOException {
    batch = RaftUtils.readBatch(in);
    logEntryId = in.readLong();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("batch", batch)
      .add("logEntryId", logEntryId)
      .toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof WriteLogEntry)) return false;
    WriteLogEntry that = (WriteLogEntry) o;
    return Objects.equals(batch, that.batch) &&
      Objects.equals(logEntryId, that.logEntryId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(batch, logEntryId);
  }

  @Override
  public LogEntryType logEntryType() {
    return LogEntryType.WRITE_KV;
  }
}
