package io.proton.core.error;

/**
 * Failure of a meta operation with its code. Checked and not an IOException, so a catch of
 * IOException around backend calls does not swallow it.
 */
public class MetaException extends Exception {
    private final MetaCode code;

    /**
     * fmt is formatted only when args are given, so a message holding '%' passes unchanged.
     */
    public MetaException(MetaCode code, String fmt, Object... args) {
        super(args.length > 0 ? String.format(fmt, args) : fmt);
        this.code = code;
    }

    public MetaException(MetaCode code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public MetaException(MetaCode code, Throwable cause, String fmt, Object... args) {
        super(args.length > 0 ? String.format(fmt, args) : fmt, cause);
        this.code = code;
    }

    public MetaCode code() {
        return code;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + code + "]: " + getMessage();
    }
}
