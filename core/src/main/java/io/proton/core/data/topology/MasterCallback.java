package io.proton.core.data.topology;

/**
 * Called from the selector's watcher thread each time the known master changes.
 */
public interface MasterCallback {
  /**
   * @param host the master server's address. If null, means there are no master to be selected.
   */
  void onMasterChanged(String host);
}
