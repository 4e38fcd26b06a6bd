/*
 * A batch operation that reports its OpType and serializes itself as a Writable.
 */
package io.proton.core.kv;

import io.proton.common.io.Writable;

public interface Op extends Writable {
    OpType opType();
}
