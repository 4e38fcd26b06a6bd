/*
 * Whether an IdLocks lookup takes the shared or exclusive lock.
 */
package io.proton.common.lock;

public enum LockMode {
    READ,
    WRITE
}
