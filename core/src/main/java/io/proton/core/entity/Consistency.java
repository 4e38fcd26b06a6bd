package io.proton.core.entity;

/**
 * How a namespace's metadata relates to its backend: WEAK namespaces keep their own inode tree
 * (meta-v1), STRONG ones take the backend as the source of truth (meta-v2).
 */
public enum Consistency {
    WEAK,
    STRONG
}
