/*
 * Hands out long ids one call at a time; reset clears the generator's state.
 */
package io.proton.core.kv;

public interface IdGenerator {
    long nextId();
    void reset();
}
