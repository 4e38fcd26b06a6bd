package io.proton.core.error;

/**
 * Failure of a data server operation with its code. Checked and not an IOException.
 */
public class DataException extends Exception {
    private final DataCode code;

    /**
     * fmt is formatted only when args are given, so a message holding '%' passes unchanged.
     */
    public DataException(DataCode code, String fmt, Object... args) {
        super(args.length > 0 ? String.format(fmt, args) : fmt);
        this.code = code;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + code + "]: " + getMessage();
    }
}
