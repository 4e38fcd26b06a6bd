/*
 * Holds a data server's numeric id, and equality and hashing depend on that id alone.
 */
package io.proton.core.data.server;

import java.util.Objects;

public class DSMeta {

    private long dsId;

    /**
     * Leaves the id at 0 until setDsId is called.
     */
    public DSMeta() {}

    public DSMeta(long dsId) {
        this.dsId = dsId;
    }

    public void setDsId(long dsId) {
        this.dsId = dsId;
    }

    public long getDsId() {
        return dsId;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dsId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DSMeta)) {
            return false;
        }
        DSMeta that = (DSMeta) o;
        return that.getDsId() == this.dsId;
    }
}
