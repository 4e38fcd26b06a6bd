package io.proton.core.data.topology;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Bytes;
import io.proton.core.kv.KVException;
import io.proton.core.kv.KVStore;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.common.base.Objects;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MasterSelector leverages the {@link KVStore} to support carrying out leader
 * (i.e, 'master') election.
 *
 * <p>It will start a background thread that will continuously try to become master. If it becomes
 * the master, it will periodically <code>refresh</code> its <code>lease</code> in the KVStore,
 * otherwise, if other data server is the master, it will periodically check whether the master is
 * expired, if the master is expired, the current process will try campaign as the new master.
 *
 * <p>Each time when this thread campaigns as the master, it will read its current timestamp as its
 * latest lease to write to the KVStore, that is, each master will have its own lease. When next
 * master campaign happens, it will try to compare the latest lease timestamp stored in KVStore with
 * the previous one to determine if the previous master has change lease.
 */
public class MasterSelector {
  private static final Logger LOG = LoggerFactory.getLogger(MasterSelector.class);

  /**
   * A single key holds the serialized master record. Whoever creates it by CAS from null becomes
   * master.
   */
  public static final byte[] KEY = Bytes.toBytes("MASTER");

  private final String host;

  private final KVStore store;

  private final long expiredTimeoutMs;

  private final long roundSleepTimeMs;
  private final List<MasterCallback> callbacks;

  private final AtomicBoolean started;

  private final AtomicBoolean needStop;
  private State state;

  private Master currentMaster;

  private Thread watcher;

  public MasterSelector(
      String host,
      KVStore store,
      Conf conf,
      List<MasterCallback> callbacks) {
    this.host = host;
    this.store = store;

    this.expiredTimeoutMs = conf.get(ConfKeys.DATA_SERVER_MASTER_EXPIRE_TIME);
    this.roundSleepTimeMs = conf.get(ConfKeys.DATA_SERVER_MASTER_CHECK_ROUND_TIME);
    // The callbacks are copied here, so later changes to the caller's list have no effect.
    this.callbacks = Lists.newArrayList(callbacks);

    this.started = new AtomicBoolean(false);
    this.needStop = new AtomicBoolean(false);
    this.state = State.ELECTION;
  }

  public void start() {
    // Only one watcher thread runs per start. run() clears started on exit, so start can be called
    // again later.
    if (started.compareAndSet(false, true)) {
      // Cleared before the thread exists, so an earlier stop does not end the new thread at once.
      this.needStop.set(false);
      this.watcher = new Thread(this::run, "master-watcher");
      this.watcher.setDaemon(true);
      this.watcher.start();
    }
  }

  public void stop() {
    // The interrupt cuts a sleep short. process() swallows it, and run() then sees needStop and
    // exits.
    if (needStop.compareAndSet(false, true)) {
      watcher.interrupt();
    }
  }

  /**
   * needStop is checked before every round, so a stop takes effect within one state step.
   */
  private void run() {
    while (true) {
      if (needStop.get()) {
        LOG.info("Will stop master watcher.");
        started.set(false);
        return;
      }

      process();
    }
  }

  /**
   * Runs one state step. Errors other than interruption are logged and followed by a 100 ms pause,
   * so a failing store does not cause a tight retry loop. An interrupt during that pause is
   * dropped, and run() re-checks needStop anyway.
   */
  @VisibleForTesting
  void process() {
    try {
      switch (state) {
        case ELECTION:
          processElection();
          break;
        case MASTER:
          processMaster();
          break;
        case FOLLOWER:
          processFollower();
          break;
        default:
          throw new IllegalStateException("Unexpected value: " + state);
      }
    } catch (InterruptedException ex) {
      LOG.info("MasterSelector is interrupted.");
    } catch (Exception ex) {
      LOG.warn("MasterSelector get some error.", ex);
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Ignore, doesn't matter.
      }
    }
  }

  private void processElection() {
    Master master = new Master(this.host, System.currentTimeMillis());
    // The CAS from null succeeds only when no master record exists at all.
    if (this.store.cas(KEY, null, master.toBytes())) {
      LOG.info("Successfully to become master:{}", host);
      this.currentMaster = master;
      this.state = State.MASTER;

      invokeMasterChanged(host);
      return;
    }

    // Get the current master and check whether it is expired.
    currentMaster = getMaster();
    if (currentMaster == null) {
      LOG.info("No master found.");
      return;
    }

    if (currentMaster.expired()) {
      try {
        this.store.cas(KEY, currentMaster.toBytes(), null);
      } catch (KVException ex) {
        LOG.warn("Failed to unset master:{}", currentMaster);
      }
      // The state stays ELECTION, so the next round tries the CAS from null again.
      currentMaster = null;
      this.state = State.ELECTION;
    } else {
      // A live record naming this host is resumed as master. Its offset is 0 because this host
      // wrote the timestamp.
      this.state = Objects.equal(this.host, currentMaster.host)
          ? State.MASTER : State.FOLLOWER;
      invokeMasterChanged(currentMaster.host);
    }
  }

  private void processMaster() throws Exception {
    try {
      // expired() runs first because it reloads the stored timestamp, so toBytes() matches the
      // store for the CAS in updateLease.
      if (currentMaster.expired() || !currentMaster.updateLease()) {
        // someone else must has become master, we have lost the competition,
        // go campaign for the master again.
        unsetMaster(currentMaster);
      } else {
        // Sleep for a while to save CPU.
        Thread.sleep(this.roundSleepTimeMs);
      }
    } catch (KVException ex) {
      LOG.warn("Failed to update master's lease", ex);
      // The sleep never exceeds the remaining lease, so expiry is rechecked before it lapses. A
      // negative remainder makes Thread.sleep throw IllegalArgumentException, which process()
      // handles.
      Thread.sleep(Math.min(this.roundSleepTimeMs, currentMaster.remainingExpiredTimeMs()));
    }
  }

  private void processFollower() throws Exception {
    // expired() also picks up the master's latest renewed timestamp.
    if (!currentMaster.expired()) {
      Thread.sleep(Math.min(this.roundSleepTimeMs, currentMaster.remainingExpiredTimeMs()));
    } else {
      unsetMaster(currentMaster);
    }
  }

  /**
   * The delete succeeds only if the store still holds exactly this record, so a renewed or
   * replaced record is kept. Local state resets and callbacks get null even when the delete fails.
   */
  private void unsetMaster(Master master) throws KVException {
    try {
      this.store.cas(KEY, master.toBytes(), null);
    } catch (KVException ex) {
      LOG.warn("Failed to unset master:{}", master);
    }
    currentMaster = null;
    this.state = State.ELECTION;

    // Notify master no longer available.
    invokeMasterChanged(null);
  }

  /**
   * Returns null when no master record is stored.
   */
  private Master getMaster() throws KVException {
    byte[] value = this.store.get(KEY);
    if (value != null) {
      return new Master(value);
    }
    return null;
  }

  /**
   * Callbacks run in list order on the calling thread. One that throws does not stop the rest.
   */
  private void invokeMasterChanged(String newMaster) {
    LOG.info("Master is changed to:{}", newMaster);
    for (MasterCallback callback : this.callbacks) {
      try {
        callback.onMasterChanged(newMaster);
      } catch (Exception ex) {
        LOG.warn("MasterCallback is invoked error", ex);
      }
    }
  }

  private enum State {
    ELECTION,
    MASTER,
    FOLLOWER
  }

  @VisibleForTesting
  class Master {
    private final String host;
    /**
     * For another host's record, offset is local time minus the stored timestamp at first read.
     * Example: expire 5000, read at local 10000 a record stamped 9000, so offset is 1000 and
     * remaining = 5000 - (now - 10000).
     */
    private final long offset;

    private long timestamp; // timestamp: the last update time.

    private Master(String host, long timestamp) {
      this.host = host;
      this.offset = 0;
      this.timestamp = timestamp;
    }

    private Master(byte[] data) {
      // Format:| hostlen | host | timestamp |
      int hostLen = Bytes.toInt(data, 0);
      // The length prefix counts encoded bytes, not characters.
      String host = Bytes.toString(data, 4, hostLen);
      long timestamp = Bytes.toLong(data, 4 + hostLen);

      this.host = host;
      // This host's own timestamps come from the local clock, so no offset is needed.
      if (Objects.equal(MasterSelector.this.host, host)) {
        this.offset = 0;
      } else {
        this.offset = System.currentTimeMillis() - timestamp;
      }
      this.timestamp = timestamp;
    }

    /**
     * Returns true when the record is gone, names another host, or its lease has run out.
     * Otherwise it adopts the stored timestamp.
     */
    private boolean expired() throws KVException {
      Master newMaster = getMaster();
      if (newMaster == null) {
        LOG.info("No master found, expire the current master.");
        return true;
      }
      if (!Objects.equal(this.host, newMaster.host)) {
        LOG.info("New master:{} is selected, expire the current master:{}", newMaster.host, this.host);
        return true;
      }

      this.timestamp = newMaster.timestamp;
      if (remainingExpiredTimeMs() <= 0) {
        LOG.info("The current master:{} is expired, its last updated timestamp:{}",
            this.host, newMaster.timestamp);
        return true;
      }

      return false;
    }

    /**
     * This can be zero or negative once the lease has passed.
     */
    private long remainingExpiredTimeMs() {
      return MasterSelector.this.expiredTimeoutMs
          - (System.currentTimeMillis() - this.timestamp - this.offset);
    }

    private boolean updateLease() throws KVException {
      long ts = System.currentTimeMillis();
      if (MasterSelector.this.store.cas(KEY,
          this.toBytes(),
          new Master(this.host, ts).toBytes())) {
        this.timestamp = ts;
        return true;
      }

      LOG.info("Failed to update master's lease");
      return false;
    }

    private byte[] toBytes() {
      return MasterSelector.toBytes(this.host, this.timestamp);
    }

    @Override
    public String toString() {
      return String.format("Master{host=%s, timestamp=%d}", this.host, this.timestamp);
    }
  }

  // Serialize to byte[]: | hostlen (4 bytes) | host | timestamp (8 bytes) |
  public static byte[] toBytes(String host, long timestamp) {
    byte[] hostBytes = Bytes.toBytes(host);
    // Example: a 3-byte host gives 4 + 3 + 8 = 15 bytes.
    byte[] value = new byte[4 + hostBytes.length + 8];
    Bytes.putInt(value, 0, hostBytes.length);
    Bytes.putBytes(value, 4, hostBytes);
    Bytes.putLong(value, 4 + hostBytes.length, timestamp);

    return value;
  }
}
