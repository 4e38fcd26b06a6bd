package io.proton.common.object.exceptions;

import java.io.IOException;

/**
 * The session of a data server is unknown to the meta server, so the data server must register
 * again.
 */
public class SessionTimeoutException extends IOException {
    public SessionTimeoutException(String message) {
        super(message);
    }
}
