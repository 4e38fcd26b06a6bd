package io.proton.common.object;

import java.io.Serializable;

/**
 * An uploaded part of a multipart upload: its number (from 1) and the ETag the store returned.
 */
public class Part implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int num;
    private final String etag;

    public Part(int num, String etag) {
        this.num = num;
        this.etag = etag;
    }

    public int num() {
        return num;
    }

    public String etag() {
        return etag;
    }

    @Override
    public String toString() {
        return "Part{num=" + num + ", etag=" + etag + "}";
    }
}
