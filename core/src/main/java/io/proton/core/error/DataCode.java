package io.proton.core.error;

/**
 * Result code of a data server answer; code() is what the response header carries.
 */
public enum DataCode {
    OK(0),
    ILLEGAL_ARG(1),
    INTERNAL_ERROR(2);

    private final int code;

    DataCode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
