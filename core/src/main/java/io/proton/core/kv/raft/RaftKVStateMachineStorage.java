/*
 * Stores Raft state-machine snapshots as single files in the state-machine directory, each named
 * after its term and index. writeSnapshot fills a temporary file and renames it into place,
 * getLatestSnapshot picks the greatest name, and cleanupOldSnapshots deletes the oldest snapshots
 * and any leftover temporary files. init must run first, since every other method reads the
 * directory it sets.
 */
package io.proton.core.kv.raft;

import io.proton.common.util.UUIDUtils;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.ratis.server.protocol.TermIndex;
import org.apache.ratis.server.storage.FileInfo;
import org.apache.ratis.server.storage.RaftStorage;
import org.apache.ratis.statemachine.SnapshotInfo;
import org.apache.ratis.statemachine.SnapshotRetentionPolicy;
import org.apache.ratis.statemachine.StateMachineStorage;
import org.apache.ratis.statemachine.impl.SingleFileSnapshotInfo;

public class RaftKVStateMachineStorage implements StateMachineStorage {
  /**
   * The prefix "snapshot_" plus two 19-digit fields and the underscore between them gives 9 + 19 +
   * 1 + 19 = 48 characters.
   */
  private static final int SNAPSHOT_FILE_NAME_LEN = 48;

  public static final Pattern SNAPSHOT_REGEX =
    Pattern.compile("snapshot_(\\d{19})_(\\d{19})");

  private static final FileFilter SNAPSHOT_FILTER =
    f -> f.getName().length() == SNAPSHOT_FILE_NAME_LEN
      && SNAPSHOT_REGEX.matcher(f.getName()).matches();

  private File stateMachineDir = null;

  @Override
  public void init(RaftStorage raftStorage) {
    stateMachineDir = raftStorage.getStorageDir().getStateMachineDir();
  }

  @Override
  public SnapshotInfo getLatestSnapshot() {
    final File[] snapshots = stateMachineDir.listFiles(SNAPSHOT_FILTER);
    // listFiles returns null when the path is not a readable directory; that case and an empty
    // directory both mean there is no snapshot.
    if (snapshots == null || snapshots.length == 0) {
      return null;
    }
    // String order matches numeric order because both fields are zero-padded to the same width and
    // term comes first, so (term 2, index 9) sorts below (term 3, index 1).
    final File snapshot = Arrays.stream(snapshots)
      .max(Comparator.comparing(File::getName))
      .get();
    return new SingleFileSnapshotInfo(
      new FileInfo(snapshot.toPath(), null),
      parseTermIndexFromFile(snapshot));
  }

  @Override
  public void format() throws IOException {
  }

  @Override
  public void cleanupOldSnapshots(SnapshotRetentionPolicy snapshotRetentionPolicy) {
    Preconditions.checkNotNull(stateMachineDir, "stateMachineDir == null");
    final int retained = snapshotRetentionPolicy.getNumSnapshotsRetained();
    // A retention count of zero or less returns before any deletion, so no snapshot or temporary
    // file is removed.
    if (retained <= 0) {
      return;
    }
    final File[] files = stateMachineDir.listFiles(SNAPSHOT_FILTER);
    Preconditions.checkNotNull(files, "State machine dir is not a directory.");
    final List<File> list = Arrays.stream(files)
      .sorted(Comparator.comparing(File::getName))
      .collect(Collectors.toList());
    // The list is sorted oldest first, so limit picks the oldest; with 5 snapshots and 2 retained,
    // the first 3 are deleted.
    if (list.size() > retained) {
      list.stream()
        .limit(list.size() - retained)
        .forEach(File::delete);
    }

    final FileFilter tmpFilter = f -> f.getName().startsWith("tmp_");
    Arrays.stream(stateMachineDir.listFiles(tmpFilter))
      .forEach(f -> f.delete());
  }

  /**
   * The bytes go into a uniquely named tmp_ file that the snapshot filter ignores, then an atomic
   * rename gives it the final name, so a listing sees either no file for this term and index or a
   * complete one.
   */
  public void writeSnapshot(byte[] bytes, TermIndex termIndex) throws IOException {
    Preconditions.checkNotNull(stateMachineDir, "stateMachineDir == null");
    final String snapshotName = createSnapshotFileName(termIndex);
    final File tmp = new File(stateMachineDir, "tmp_" + UUIDUtils.random());
    final File snapshot = new File(stateMachineDir, snapshotName);

    try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
      out.write(bytes);
    }
    Files.move(tmp.toPath(), snapshot.toPath(),
      StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Reverses createSnapshotFileName; a name the regex does not fully match throws an unchecked
   * exception instead of returning null.
   */
  public TermIndex parseTermIndexFromFile(File snapshotFile) {
    final String name = snapshotFile.getName();
    final Matcher matcher = SNAPSHOT_REGEX.matcher(name);
    if (matcher.matches()) {
      final long term = Long.parseLong(matcher.group(1));
      final long index = Long.parseLong(matcher.group(2));
      return TermIndex.valueOf(term, index);
    }
    throw new RuntimeException(
      "Couldn't parse term and index " +
        "because of invalid snapshot file " + snapshotFile);
  }

  /**
   * Both values are zero-padded to 19 digits, enough for any non-negative long: term 3 and index
   * 42 give snapshot_0000000000000000003_0000000000000000042.
   */
  static String createSnapshotFileName(TermIndex termIndex) {
    return String.format("snapshot_%019d_%019d", termIndex.getTerm(), termIndex.getIndex());
  }
}
