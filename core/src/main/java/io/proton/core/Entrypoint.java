/*
 * Lifecycle contract for a component that starts, stops and can be joined.
 */
package io.proton.core;

public interface Entrypoint {

  void start();

  void stop();

  void join();
}
