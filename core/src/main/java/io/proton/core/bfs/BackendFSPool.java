package io.proton.core.bfs;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.common.util.CommonUtils;
import io.proton.core.bfs.object.ObjectBackendFS;
import io.proton.core.conf.NsConf;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One BackendFS per namespace (scheme and authority), created on first use with the namespace's
 * configuration. It is found by the namespace key or by any qualified path in the namespace.
 */
public class BackendFSPool implements Closeable {
  private final Conf conf;
  private final Map<String, BackendFS> pool = new ConcurrentHashMap<>();

  public BackendFSPool(Conf conf) {
    this.conf = conf;
  }

  public BackendFS getOrCreate(String uri) {
    MetaURI metaUri = MetaURI.of(uri);
    return getOrCreate(metaUri.scheme(), metaUri.authority());
  }

  public BackendFS getOrCreate(URI uri) {
    return getOrCreate(uri.getScheme(), uri.getAuthority());
  }

  private BackendFS getOrCreate(String scheme, String authority) {
    return pool.computeIfAbsent(scheme + "://" + authority, key -> {
      BackendFS fs = new ObjectBackendFS();
      try {
        fs.initialize(URI.create(key), NsConf.getNsConf(conf, scheme, authority));
      } catch (IOException e) {
        CommonUtils.runQuietly(fs::close);
        throw new UncheckedIOException(e);
      }
      return fs;
    });
  }

  @Override
  public void close() {
    pool.values().forEach(fs -> CommonUtils.runQuietly(fs::close));
    pool.clear();
  }
}
