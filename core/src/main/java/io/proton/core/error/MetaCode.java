package io.proton.core.error;

/**
 * Why a meta operation failed. Travels between server and client by name.
 */
public enum MetaCode {
    ALREADY_EXISTS,
    BACKEND_FS_ERR,
    CANNOT_RENAME,
    DIR_NOT_EMPTY,
    ILLEGAL_ARG,
    INCOMPATIBLE_CONSISTENCY,
    INTERNAL_ERROR,
    NOT_DIR,
    NOT_EXISTS,
    NOT_FILE,
    PARENT_NOT_DIR,
    UNSUPPORTED_OPERATION,
    WRONG_COMMIT_STATE
}
