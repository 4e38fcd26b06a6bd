/*
 * Marks a serializable Raft log entry that reports its own type tag.
 */
package io.proton.core.kv.raft.logentry;

import io.proton.common.io.Writable;

public interface LogEntry extends Writable {
  LogEntryType logEntryType();
}
