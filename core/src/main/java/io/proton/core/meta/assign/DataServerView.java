package io.proton.core.meta.assign;

import io.proton.core.meta.server.DataServerInfo;

import java.util.Collection;

/**
 * The data servers blocks can be assigned to.
 */
public interface DataServerView {
  /**
   * Returns null for a server that is unknown or was removed after its session timed out.
   */
  DataServerInfo find(long id);

  Collection<DataServerInfo> servers();
}
