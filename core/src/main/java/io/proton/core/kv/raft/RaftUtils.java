/*
 * Serializes key-value operations, batches of them and Raft log entries, each behind an int tag
 * that names the concrete type, so a reader can create the right object before reading its body.
 * Each write method has a matching read method that must consume fields in the same order.
 */
package io.proton.core.kv.raft;

import io.proton.common.io.Writable;
import io.proton.core.kv.Batch;
import io.proton.core.kv.Delete;
import io.proton.core.kv.DeleteRange;
import io.proton.core.kv.Op;
import io.proton.core.kv.OpType;
import io.proton.core.kv.Put;
import io.proton.core.kv.raft.logentry.LogEntry;
import io.proton.core.kv.raft.logentry.LogEntryType;
import io.proton.core.kv.raft.logentry.SyncLogEntry;
import io.proton.core.kv.raft.logentry.WriteLogEntry;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RaftUtils {
  private RaftUtils() {
  }

  /**
   * The type tag goes before the op's own fields; readOp reads the tag first to decide which class
   * reads the rest.
   */
  public static void writeOp(Op op, DataOutput out) throws IOException {
    OpType type = op.opType();
    out.writeInt(type.value());
    op.write(out);
  }

  public static Op readOp(DataInput in) throws IOException {
    OpType type = OpType.of(in.readInt());
    switch (type) {
      case PUT: {
        Put put = new Put();
        put.read(in);
        return put;
      }
      case DELETE: {
        Delete delete = new Delete();
        delete.read(in);
        return delete;
      }
      case DELETE_RANGE: {
        DeleteRange deleteRange = new DeleteRange();
        deleteRange.read(in);
        return deleteRange;
      }
      default:
        throw new IllegalArgumentException("Unexpected OpType: " + type);
    }
  }

  /**
   * The op count goes first so readBatch knows how many ops follow; the bound 1000 passed here
   * must match the one readBatch passes.
   */
  public static void writeBatch(Batch batch, DataOutput out) throws IOException {
    List<Op> list = batch.ops();
    Writable.writeInt(out, list.size(), 1000);
    for (Op op : list) {
      writeOp(op, out);
    }
  }

  public static Batch readBatch(DataInput in) throws IOException {
    Batch batch = Batch.create();
    List<Op> list = batch.ops();
    int size = Writable.readInt(in, 1000);
    for (int i = 0; i < size; i++) {
      list.add(readOp(in));
    }
    return batch;
  }

  public static void writeLogEntry(LogEntry entry, DataOutput out) throws IOException {
    LogEntryType type = entry.logEntryType();
    out.writeInt(type.value());
    entry.write(out);
  }

  /**
   * Reads the type tag and hands the rest of the stream to the two-argument overload, which
   * callers can also use directly once they have read the tag themselves.
   */
  public static LogEntry readLogEntry(InputStream in) throws IOException {
    DataInputStream din = new DataInputStream(in);
    LogEntryType entryType = LogEntryType.of(din.readInt());
    return readLogEntry(in, entryType);
  }

  public static LogEntry readLogEntry(InputStream in, LogEntryType entryType) throws IOException {
    DataInputStream din = new DataInputStream(in);
    switch (entryType) {
      case WRITE_KV: {
        LogEntry entry = new WriteLogEntry();
        entry.read(din);
        return entry;
      }
      case SYNC: {
        LogEntry entry = new SyncLogEntry();
        entry.read(din);
        return entry;
      }
      default:
        throw new IllegalArgumentException(
          "Unrecognized logEntry type " + entryType);
    }
  }
}
