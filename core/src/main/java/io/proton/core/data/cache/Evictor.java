/*
 * Admission and eviction policy, bound through initialize to one BlockCache.
 */
package io.proton.core.data.cache;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface Evictor {
  void initialize(BlockCache cache);

  boolean isRunning();

  boolean rejectNewBlock(long blockSize);

  boolean needEvict(long minAvailableBytes);

  int doEviction(long minAvailableBytes);
}
