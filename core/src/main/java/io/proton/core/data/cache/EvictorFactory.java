/*
 * Builds the evictor named in the cache's conf through its no-arg constructor, binds it to the
 * cache and returns it. Any failure, including a null cache, is rethrown as a RuntimeException.
 */
package io.proton.core.data.cache;

import io.proton.common.conf.ConfKeys;
import io.proton.shaded.com.google.common.base.Preconditions;

public class EvictorFactory {
  private EvictorFactory() {}

  public static Evictor create(BlockCache cache) {
    try {
      Preconditions.checkNotNull(cache, "Block cache instance cannot be null");

      // The cache's conf must already be set; BasicBlockCache assigns it before calling here.
      Class<?> clazz = Class.forName(cache.conf().get(ConfKeys.BLOCK_CACHE_EVICTOR_IMPL));
      Evictor evictor = (Evictor) clazz.getDeclaredConstructor().newInstance();
      evictor.initialize(cache);
      return evictor;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
