package io.proton.common.entity;

import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.base.Splitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A path in a namespace, {@code scheme://authority/path}. The path is absolute, has no repeated
 * or trailing '/', and is "/" for the root of the namespace.
 */
public final class MetaURI {

    private static final String ROOT = "/";
    private static final Splitter PATH_SPLITTER = Splitter.on('/').omitEmptyStrings();

    private final String scheme;
    private final String authority;
    private final String path;

    private MetaURI(String scheme, String authority, String path) {
        this.scheme = scheme;
        this.authority = authority;
        this.path = path;
    }

    /**
     * Parses a qualified uri such as "s3://bucket/a/b"; "s3://bucket" is the root.
     */
    public static MetaURI of(String uri) {
        int sep = uri.indexOf("://");
        Preconditions.checkArgument(sep > 0, "Not a qualified uri: %s", uri);
        int pathStart = uri.indexOf('/', sep + 3);
        if (pathStart < 0) {
            pathStart = uri.length();
        }
        return of(uri.substring(0, sep), uri.substring(sep + 3, pathStart), uri.substring(pathStart));
    }

    public static MetaURI of(String scheme, String authority, String path) {
        return new MetaURI(scheme, authority, ROOT + String.join("/", PATH_SPLITTER.split(path)));
    }

    public String scheme() {
        return scheme;
    }

    public String authority() {
        return authority;
    }

    public String path() {
        return path;
    }

    public boolean isRoot() {
        return path.equals(ROOT);
    }

    /**
     * The last path component, "" for the root.
     */
    public String basename() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The parent directory; the root is its own parent.
     */
    public MetaURI parent() {
        if (isRoot()) {
            return this;
        }
        int idx = path.lastIndexOf('/');
        return new MetaURI(scheme, authority, idx == 0 ? ROOT : path.substring(0, idx));
    }

    public MetaURI child(String name) {
        return of(scheme, authority, path + "/" + name);
    }

    /**
     * Path components with the root first: "/a/b" gives ["", "a", "b"], the root [""].
     */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        names.add("");
        PATH_SPLITTER.split(path).forEach(names::add);
        return names;
    }

    /**
     * The uri of each prefix, aligned with {@link #names()}: "/a/b" gives "/", "/a", "/a/b".
     */
    public List<MetaURI> uris() {
        List<MetaURI> uris = new ArrayList<>();
        uris.add(new MetaURI(scheme, authority, ROOT));
        StringBuilder prefix = new StringBuilder();
        for (String name : PATH_SPLITTER.split(path)) {
            prefix.append('/').append(name);
            uris.add(new MetaURI(scheme, authority, prefix.toString()));
        }
        return uris;
    }

    /**
     * "scheme://authority/path"; the root has no trailing '/', so "root + '/' + name" is a child.
     */
    public String makeQualified() {
        return isRoot() ? toNsKey() : toNsKey() + path;
    }

    /**
     * The key of the namespace, "scheme://authority".
     */
    public String toNsKey() {
        return scheme + "://" + authority;
    }

    public URI toUri() {
        try {
            return new URI(scheme, authority, path, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetaURI)) {
            return false;
        }
        MetaURI that = (MetaURI) o;
        return scheme.equals(that.scheme) && authority.equals(that.authority) && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, authority, path);
    }

    @Override
    public String toString() {
        return makeQualified();
    }
}
