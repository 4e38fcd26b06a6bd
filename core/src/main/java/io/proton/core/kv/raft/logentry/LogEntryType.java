/*
 * Maps each log entry type to the int tag written before it; of turns a tag back into a type and
 * throws on any other value.
 */
package io.proton.core.kv.raft.logentry;

public enum LogEntryType {
  WRITE_KV(0),
  SYNC(1);

  int ordinal;
  LogEntryType(int ordinal) {
    this.ordinal = ordinal;
  }

  public int value() {
    return ordinal;
  }

  public static LogEntryType of(int ordinal) {
    if (ordinal == 0) {
      return WRITE_KV;
    } else if (ordinal == 1) {
      return SYNC;
    } else {
      throw new IllegalArgumentException("Unrecognized ordinal " + ordinal);
    }
  }
}
