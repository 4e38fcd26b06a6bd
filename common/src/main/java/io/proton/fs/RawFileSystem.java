/*
 * Maps Hadoop paths onto keys of one bucket through key(), which qualifies a path and strips its
 * leading slash, and maps keys back to statuses through toStatus. initialize must run first: it
 * fixes the URI and root, builds the storage client by reflection and starts the upload pool that
 * close shuts down. Reads pass through getFileStatus and then a RangeInputStream that opens the
 * object lazily from the current position. rename and delete act on the list of every key under a
 * directory prefix, sorted deepest first, so children go before their directory markers.
 */
package io.proton.fs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.ObjectInfo;
import io.proton.common.object.ObjectStorage;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.google.common.collect.Iterators;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

/**
 * FileSystem over one bucket of an object store, the bucket being the authority of the URI. A
 * file is an object whose key is its path without the leading '/'. A directory is a key prefix
 * ending with '/', made by mkdirs as an empty marker object. The store's client is the class named
 * by OBJECT_STORAGE_IMPL. Files are written through ObjectOutputStream on storage() and
 * uploadThreadPool(), not through create.
 */
public class RawFileSystem extends FileSystem {
    /**
     * Shared empty checksum for the root and for directories that exist only through keys under
     * them; it must not be written to.
     */
    private static final byte[] NO_CHECKSUM = new byte[0];

    /**
     * Holds only scheme and authority, so it also serves as the base that makeQualified fills into
     * paths.
     */
    private URI uri;
    private Path root;
    /**
     * Starts at the root; makeQualified resolves relative paths against it, and key() depends on
     * that.
     */
    private Path workingDir;
    private ObjectStorage storage;
    private ExecutorService uploadPool;

    @Override
    public void initialize(URI name, Configuration hadoopConf) throws IOException {
        super.initialize(name, hadoopConf);
        this.uri = URI.create(name.getScheme() + "://" + name.getAuthority());
        // The trailing slash lets new Path(root, key) in toStatus place a key directly under the
        // bucket.
        this.root = new Path(uri + "/");
        this.workingDir = root;
        // Every Hadoop entry is copied into a Conf, so the storage client and the pool size read
        // the same settings the FileSystem was given.
        Conf conf = new Conf();
        for (Map.Entry<String, String> entry : hadoopConf) {
            conf.set(entry.getKey(), entry.getValue());
        }
        try {
            // The named class needs a no-argument constructor; a missing class or constructor ends
            // up as an IOException.
            Class<?> clazz = Class.forName(conf.get(ConfKeys.OBJECT_STORAGE_IMPL));
            this.storage = (ObjectStorage) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the object storage client", e);
        }
        // The bucket handed to the client is the URI authority.
        storage.initialize(uri.getAuthority(), conf);
        this.uploadPool = ThreadPools.newWorkerPool("object-upload",
            conf.get(ConfKeys.OBJECT_STORAGE_UPLOAD_THREADS));
    }

    public ObjectStorage storage() {
        return storage;
    }

    public ExecutorService uploadThreadPool() {
        return uploadPool;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public Path getWorkingDirectory() {
        return workingDir;
    }

    @Override
    public void setWorkingDirectory(Path dir) {
        // Qualified here so later key() calls on relative paths resolve under this bucket.
        this.workingDir = makeQualified(dir);
    }

    private String key(Path path) {
        // Qualifying resolves relative paths against workingDir first; then "/dir/file" gives
        // "dir/file", and the root "/" gives "", which callers treat as the root.
        String p = makeQualified(path).toUri().getPath();
        return p.startsWith("/") ? p.substring(1) : p;
    }

    private RawFileStatus toStatus(ObjectInfo info) {
        // Directory keys end with '/', which is cut so the Path has none, e.g. "a/b/" gives "a/b".
        String key = info.isDir() ? info.key().substring(0, info.key().length() - 1) : info.key();
        return new RawFileStatus(info.size(), info.isDir(), info.mtime(), new Path(root, key),
            info.checksum());
    }

    @Override
    public FSDataInputStream open(Path path, int bufferSize) throws IOException {
        // The status gives both the directory check and the end of the read, which is the file
        // length.
        RawFileStatus status = getFileStatus(path);
        return open(status, 0, status.getLen());
    }

    /**
     * Reads the range [off, off + len) of the file, and fails if the file's checksum is no longer
     * expectedChecksum. Positions stay those of the file.
     */
    public FSDataInputStream open(Path path, byte[] expectedChecksum, Range range)
        throws IOException {
        RawFileStatus status = getFileStatus(path);
        // Compared by content, so any difference between the caller's checksum and the current one
        // fails before a byte is read.
        if (!Arrays.equals(status.checksum(), expectedChecksum)) {
            throw new IOException(String.format("%s has changed since its expected checksum", path));
        }
        // The end is clipped to the file length, e.g. range [100, 200) of a 150-byte file reads
        // [100, 150); an offset past the end leaves start above end, so the first read returns -1.
        return open(status, range.off(), Math.min(range.end(), status.getLen()));
    }

    private FSDataInputStream open(RawFileStatus status, long start, long end) throws IOException {
        // Both public open methods pass through here, so neither can open a directory.
        if (status.isDirectory()) {
            throw new FileNotFoundException(status.getPath() + " is a directory");
        }
        return new FSDataInputStream(new RangeInputStream(key(status.getPath()), start, end));
    }

    @Override
    public FSDataOutputStream create(Path path, FsPermission permission, boolean overwrite,
                                     int bufferSize, short replication, long blockSize,
                                     Progressable progress) {
        throw new UnsupportedOperationException("Write through ObjectOutputStream");
    }

    @Override
    public FSDataOutputStream append(Path path, int bufferSize, Progressable progress) {
        throw new UnsupportedOperationException("Objects cannot be appended to");
    }

    @Override
    public RawFileStatus getFileStatus(Path path) throws IOException {
        RawFileStatus status = getFileStatusOrNull(path);
        if (status == null) {
            throw new FileNotFoundException("No such file or directory: " + path);
        }
        return status;
    }

    /**
     * A directory is found by its marker or, lacking one, by any key under it.
     */
    public RawFileStatus getFileStatusOrNull(Path path) throws IOException {
        // An empty key means the root, which exists without any object behind it.
        String key = key(path);
        if (key.isEmpty()) {
            return new RawFileStatus(0, true, 0, root, NO_CHECKSUM);
        }
        // Tried in order: a file object, then a directory marker, then any key under the prefix. A
        // file therefore wins over a directory of the same name, and a missing path costs three
        // store calls.
        ObjectInfo info = storage.head(key);
        if (info == null) {
            info = storage.head(key + "/");
        }
        // One listed entry is enough; the implied directory gets size 0 and mtime 0.
        if (info == null && storage.list(key + "/", false).hasNext()) {
            info = new ObjectInfo(key + "/", 0, 0, NO_CHECKSUM);
        }
        return info == null ? null : toStatus(info);
    }

    /**
     * A file lists as itself. A directory lists its children, or with recursive everything under
     * it.
     */
    public Iterator<RawFileStatus> listStatus(Path path, boolean recursive) throws IOException {
        // getFileStatus makes a missing path throw FileNotFoundException instead of listing
        // nothing.
        RawFileStatus status = getFileStatus(path);
        if (!status.isDirectory()) {
            return Iterators.singletonIterator(status);
        }
        // For the root the prefix is "", so the whole bucket is listed.
        String prefix = dirPrefix(path);
        Iterator<ObjectInfo> infos = storage.list(prefix, recursive);
        // The directory's own marker lists under its prefix and is dropped here; the filtering and
        // conversion run lazily as the caller iterates.
        return Iterators.transform(Iterators.filter(infos, info -> !info.key().equals(prefix)),
            this::toStatus);
    }

    @Override
    public FileStatus[] listStatus(Path path) throws IOException {
        return Iterators.toArray(listStatus(path, false), FileStatus.class);
    }

    private String dirPrefix(Path path) {
        String key = key(path);
        // The root has no "/" prefix, since keys never start with a slash.
        return key.isEmpty() ? "" : key + "/";
    }

    /**
     * Keys under the directory, deepest first.
     */
    private List<String> keysUnder(String prefix) throws IOException {
        List<String> keys = Lists.newArrayList(
            Iterators.transform(storage.list(prefix, true), ObjectInfo::key));
        // Removes the directory's own marker, so an empty directory yields an empty list.
        keys.remove(prefix);
        // A key sorts after any shorter key that is its prefix, so reverse order puts "a/b/c"
        // before "a/b/" and children before their markers.
        keys.sort(Comparator.reverseOrder());
        return keys;
    }

    @Override
    public boolean mkdirs(Path path, FsPermission permission) throws IOException {
        Path dir = makeQualified(path);
        // Walks up toward the root and stops at the first path that exists; if it is a file,
        // creation fails. Only the leaf marker is written, since its key implies every level above
        // it.
        for (Path p = dir; !p.isRoot(); p = p.getParent()) {
            RawFileStatus status = getFileStatusOrNull(p);
            if (status != null) {
                if (!status.isDirectory()) {
                    throw new FileAlreadyExistsException(p + " is a file");
                }
                break;
            }
        }
        // The root has no marker; dirPrefix would give the empty key.
        if (!dir.isRoot()) {
            storage.put(dirPrefix(dir), new byte[0]);
        }
        return true;
    }

    /**
     * Copies, then deletes the source. An existing directory as dst receives src under its own
     * name; an existing file as dst, the root as src, or a directory moved into itself gives
     * false.
     */
    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        // A missing src throws here, before any other check.
        RawFileStatus srcStatus = getFileStatus(src);
        String srcKey = key(src);
        if (srcKey.isEmpty()) {
            return false;
        }
        RawFileStatus dstStatus = getFileStatusOrNull(dst);
        Path target = dst;
        if (dstStatus != null) {
            if (!dstStatus.isDirectory()) {
                return false;
            }
            // An existing directory receives src under its own name, e.g. rename(/a, /d) targets
            // /d/a, which must not exist yet.
            target = new Path(makeQualified(dst), src.getName());
            if (getFileStatusOrNull(target) != null) {
                return false;
            }
        }
        String dstKey = key(target);
        // A file moves in two store calls; between them both keys exist.
        if (!srcStatus.isDirectory()) {
            storage.copy(srcKey, dstKey);
            storage.delete(srcKey);
            return true;
        }
        String srcPrefix = srcKey + "/";
        // Blocks a move into itself or onto itself: src "a" with target "a/b" gives "a/b/", which
        // starts with "a/". A sibling such as "ab/" is allowed.
        if ((dstKey + "/").startsWith(srcPrefix)) {
            return false;
        }
        // Listed once, so copies and deletes act on the same keys; keys added under src afterwards
        // stay where they are.
        List<String> keys = keysUnder(srcPrefix);
        // The target marker comes first so the target exists even when src holds nothing.
        storage.put(dstKey + "/", new byte[0]);
        for (String key : keys) {
            // Each key keeps its part after the source prefix, e.g. "a/x/y" moved to "b" becomes
            // "b/x/y"; markers of subdirectories are copied the same way.
            storage.copy(key, dstKey + "/" + key.substring(srcPrefix.length()));
        }
        // Deletion starts only after every copy succeeded, so a failed copy leaves the whole
        // source in place.
        deleteAll(srcPrefix, keys);
        return true;
    }

    private void deleteAll(String dirPrefix, List<String> keys) throws IOException {
        for (String key : keys) {
            storage.delete(key);
        }
        // The marker goes last, after every child key.
        storage.delete(dirPrefix);
    }

    /**
     * False when the path does not exist, or is the root. A non-empty directory needs recursive.
     */
    @Override
    public boolean delete(Path path, boolean recursive) throws IOException {
        RawFileStatus status = getFileStatusOrNull(path);
        String key = key(path);
        // The root is never deleted.
        if (status == null || key.isEmpty()) {
            return false;
        }
        if (!status.isDirectory()) {
            storage.delete(key);
            return true;
        }
        List<String> keys = keysUnder(key + "/");
        // A non-empty directory without recursive throws rather than returning false.
        if (!keys.isEmpty() && !recursive) {
            throw new PathIsNotEmptyDirectoryException(path.toString());
        }
        deleteAll(key + "/", keys);
        return true;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Null when initialize failed before the pool was made.
        if (uploadPool != null) {
            uploadPool.shutdown();
        }
    }

    /**
     * Reads [start, end) of an object, opening the object again after a seek.
     */
    private class RangeInputStream extends FSInputStream {
        private final String key;
        private final long start;
        private final long end;
        /**
         * Absolute position in the file, between start and end.
         */
        private long pos;
        /**
         * Null until the first read and again after a seek or close; the next read opens a new
         * one.
         */
        private InputStream in;

        RangeInputStream(String key, long start, long end) {
            this.key = key;
            this.start = start;
            this.end = end;
            this.pos = start;
        }

        @Override
        public void seek(long newPos) throws IOException {
            // end itself is allowed; a read there returns -1.
            if (newPos < start || newPos > end) {
                throw new EOFException(
                    String.format("Cannot seek to %s outside [%s, %s] of %s", newPos, start, end, key));
            }
            // Seeking to the current position keeps the open stream; any other position drops it,
            // so the next read fetches from the new one.
            if (newPos != pos) {
                close();
                pos = newPos;
            }
        }

        @Override
        public long getPos() {
            return pos;
        }

        @Override
        public boolean seekToNewSource(long targetPos) {
            return false;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masked to 0..255 so a byte of 0xff is not mistaken for the -1 end marker.
            return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (pos >= end) {
                return -1;
            }
            // Requests the rest of the range from pos, e.g. pos 120 and end 150 asks for 30 bytes.
            if (in == null) {
                in = storage.get(key, pos, end - pos);
            }
            // Capped at the bytes left in the range; the cast cannot overflow because the min is
            // at most len.
            int n = in.read(buf, off, (int) Math.min(len, end - pos));
            if (n > 0) {
                pos += n;
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closing drops only the current stream; seek relies on this, and a later read opens
            // the object again.
            if (in != null) {
                in.close();
                in = null;
            }
        }
    }
}
