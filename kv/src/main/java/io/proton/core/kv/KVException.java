package io.proton.core.kv;

/**
 * Failure of a KVStore call. Unchecked, so stores can be called from lambdas and from code that
 * declares nothing.
 */
public class KVException extends RuntimeException {
    public KVException(Throwable cause) {
        super(cause);
    }

    public KVException(String message, Throwable cause) {
        super(message, cause);
    }
}
