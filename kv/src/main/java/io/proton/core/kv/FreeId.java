/*
 * Mutable cursor over a reserved id block: nextId is handed out next, advance moves it by one, and
 * maxId marks the block's end.
 */
package io.proton.core.kv;

public class FreeId {
    private long nextId;
    private final long maxId;

    public FreeId(long nextId, long maxId) {
        this.nextId = nextId;
        this.maxId = maxId;
    }

    public long nextId() {
        return nextId;
    }

    public long maxId() {
        return maxId;
    }

    public void advance() {
        nextId += 1;
    }
}
