/*
 * Selects which of the two last-sync times SyncPathCache reads and writes.
 */
package io.proton.core.meta.syncer;

public enum SyncType {
    SINGLE,
    CHILDREN
}
