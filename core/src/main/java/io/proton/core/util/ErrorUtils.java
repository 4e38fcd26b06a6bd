package io.proton.core.util;

import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.shaded.com.google.protobuf.ServiceException;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class ErrorUtils {

    private ErrorUtils() {
    }

    /**
     * An IOException cause comes back as itself, so its type stays visible (e.g. a session
     * timeout). A NOT_EXISTS MetaException becomes a FileNotFoundException, as file-system callers
     * expect; any other cause is wrapped in an IOException.
     */
    public static IOException unwrapServiceException(ServiceException e) {
        Throwable cause = e.getCause();
        if (cause instanceof IOException) {
            return (IOException) cause;
        }
        if (cause instanceof MetaException && ((MetaException) cause).code() == MetaCode.NOT_EXISTS) {
            return (IOException) new FileNotFoundException(cause.getMessage()).initCause(cause);
        }
        return new IOException(cause != null ? cause : e);
    }
}
