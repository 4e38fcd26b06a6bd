/*
 * Keeps the known namespaces in a concurrent map keyed by namespace key, loaded from the
 * NamespaceStore at construction, and hands out a lock per namespace. getOrCreate creates and
 * stores a missing namespace through the store, then rejects the call if the namespace's
 * consistency differs from the requested one. close clears the map and closes the locks.
 */
package io.proton.core.meta.server;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.LockMode;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.common.util.CommonUtils;
import io.proton.core.conf.NsConf;
import io.proton.core.entity.Consistency;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.store.NamespaceStore;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class NamespaceGroup implements Closeable {
  private final Conf conf;
  private final NamespaceStore nsStore;
  private final IdLocks<String> nsLocks = new SimpleIdLocks<>();
  private final Map<String, Namespace> nsMap = new ConcurrentHashMap<>();

  public NamespaceGroup(Conf conf, NamespaceStore nsStore) {
    this.conf = conf;
    this.nsStore = nsStore;
    List<Namespace> nss = nsStore.listNamespaces();
    for (Namespace ns : nss) {
      nsMap.put(ns.asKey(), ns);
    }
  }

  public IdLock lock(MetaURI uri, LockMode lockMode) {
    // Every URI with the same namespace key maps to the same lock, whatever its path.
    return nsLocks.get(uri.toNsKey(), lockMode);
  }

  public Namespace getOrCreate(MetaURI uri, Consistency consistency) throws MetaException {
    // Holds a creation failure out of computeIfAbsent, whose mapping function cannot throw checked
    // exceptions; returning null then leaves no entry, so a later call retries.
    AtomicReference<MetaException> metaEx = new AtomicReference<>();
    Namespace ns =
        nsMap.computeIfAbsent(
            uri.toNsKey(),
            k -> {
              try {
                Conf nsConf = NsConf.getNsConf(conf, uri.scheme(), uri.authority());
                // A namespace whose configuration sets no consistency takes the requested one.
                if (nsConf.get(NsConfKeys.NS_CONSISTENCY.key()) == null) {
                  nsConf.set(NsConfKeys.NS_CONSISTENCY, consistency.name());
                }
                return nsStore.createNs(uri.scheme(), uri.authority(), nsConf);
              } catch (MetaException e) {
                metaEx.set(e);
                return null;
              }
            });

    if (metaEx.get() != null) {
      throw metaEx.get();
    }

    // This check runs for new and existing namespaces alike. If the configuration fixed a
    // different consistency, the call fails even after creating the namespace, and that namespace
    // stays in the map.
    if (ns.consistency() != consistency) {
      throw new MetaException(
          MetaCode.INCOMPATIBLE_CONSISTENCY,
          "Namespace consistency is %s, but request consistency is %s.",
          ns.consistency().name(),
          consistency.name());
    }

    return ns;
  }

  public Iterable<Namespace> namespaces() {
    // Returns the map's live value view, so namespaces added later by getOrCreate appear in it.
    return nsMap.values();
  }

  @Override
  public void close() {
    // The map is cleared before the locks are closed, each step through runQuietly so that one
    // failure does not skip the other.
    CommonUtils.runQuietly(nsMap::clear);
    CommonUtils.runQuietly(((Closeable) nsLocks)::close);
  }
}
