/*
 * Builds the block cache whose class the conf names, using its no-arg constructor, and initializes
 * it before returning it.
 */
package io.proton.core.data.cache;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

public class BlockCacheFactory {
  private BlockCacheFactory() {}

  public static BlockCache create(Conf conf) {
    try {
      Class<?> clazz = Class.forName(conf.get(ConfKeys.BLOCK_CACHE_IMPL));
      BlockCache cache = (BlockCache) clazz.getDeclaredConstructor().newInstance();
      cache.initialize(conf);
      return cache;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
