// Stand-in: replaces a cloud object store (the ObjectStorage behind RawFileSystem) with local
// directories.
package io.proton.stubs.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.ObjectInfo;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.Part;
import io.proton.shaded.com.google.common.io.BaseEncoding;
import io.proton.shaded.com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Object store kept on local disk, standing in for a cloud object store. A bucket is a directory
 * under STUB_OBJECT_STORAGE_ROOT and an object is a file at its key; a directory key ("a/b/") is a
 * directory. Uploaded parts stay under ".uploads" until the upload is completed or aborted, and
 * objects appear by an atomic move. The checksum of an object is the MD5 digest of its content.
 */
public class LocalObjectStorage implements ObjectStorage {
    private Path bucketDir;
    private Path uploadsDir;
    private final Map<Path, Digest> digests = new ConcurrentHashMap<>();

    @Override
    public void initialize(String bucket, Conf conf) throws IOException {
        Path root = Paths.get(conf.get(ConfKeys.STUB_OBJECT_STORAGE_ROOT));
        this.bucketDir = Files.createDirectories(root.resolve(bucket));
        this.uploadsDir = Files.createDirectories(root.resolve(".uploads").resolve(bucket));
    }

    private Path path(String key) {
        return bucketDir.resolve(key);
    }

    private Path uploadDir(String key, String uploadId) throws IOException {
        Path dir = uploadsDir.resolve(uploadId);
        if (!Files.isDirectory(dir)) {
            throw new FileNotFoundException("No upload " + uploadId + " of " + key);
        }
        return dir;
    }

    private void moveIn(Path tmp, String key) throws IOException {
        Path target = path(key);
        Files.createDirectories(target.getParent());
        Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public String createMultipartUpload(String key) throws IOException {
        String uploadId = UUID.randomUUID().toString();
        Files.createDirectories(uploadsDir.resolve(uploadId));
        return uploadId;
    }

    @Override
    public Part uploadPart(String key, String uploadId, int partNum, byte[] data)
        throws IOException {
        Files.write(uploadDir(key, uploadId).resolve(String.valueOf(partNum)), data);
        return new Part(partNum, etag(data));
    }

    @Override
    public byte[] completeUpload(String key, String uploadId, List<Part> parts) throws IOException {
        Path dir = uploadDir(key, uploadId);
        Path tmp = dir.resolve("object");
        MessageDigest md = md5();
        try (OutputStream out = Files.newOutputStream(tmp)) {
            for (Part part : parts) {
                byte[] data = Files.readAllBytes(dir.resolve(String.valueOf(part.num())));
                if (!etag(data).equals(part.etag())) {
                    throw new IOException("Part " + part.num() + " of upload " + uploadId
                        + " does not match its ETag");
                }
                md.update(data);
                out.write(data);
            }
        }
        moveIn(tmp, key);
        deleteTree(dir);
        return md.digest();
    }

    @Override
    public void abortMultipartUpload(String key, String uploadId) throws IOException {
        deleteTree(uploadDir(key, uploadId));
    }

    @Override
    public void put(String key, byte[] data) throws IOException {
        if (key.endsWith("/")) {
            Files.createDirectories(path(key));
            return;
        }
        Path tmp = uploadsDir.resolve(UUID.randomUUID() + ".tmp");
        Files.write(tmp, data);
        moveIn(tmp, key);
    }

    @Override
    public ObjectInfo head(String key) throws IOException {
        Path p = path(key);
        return key.endsWith("/") == Files.isDirectory(p) && Files.exists(p) ? info(key, p) : null;
    }

    private ObjectInfo info(String key, Path p) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
        long mtime = attrs.lastModifiedTime().toMillis();
        if (attrs.isDirectory()) {
            return new ObjectInfo(key, 0, mtime, new byte[0]);
        }
        // An object is only ever replaced by moving a new file in, so a digest stays valid while
        // the file itself (its key) and its size and time are unchanged.
        List<Object> version = Arrays.asList(attrs.fileKey(), attrs.size(), mtime);
        Digest known = digests.get(p);
        byte[] checksum = known != null && known.version().equals(version) ? known.value() : digest(p);
        digests.put(p, new Digest(version, checksum));
        return new ObjectInfo(key, attrs.size(), mtime, checksum);
    }

    private record Digest(List<Object> version, byte[] value) {
    }

    @Override
    public InputStream get(String key, long off, long len) throws IOException {
        SeekableByteChannel channel = Files.newByteChannel(path(key));
        // An offset past the end gives an empty stream here, whereas S3 rejects a range that
        // starts beyond the object.
        channel.position(off);
        return ByteStreams.limit(Channels.newInputStream(channel), len);
    }

    /**
     * Lists the directory holding the prefix, sorted by key as an object store does.
     */
    @Override
    public Iterator<ObjectInfo> list(String prefix, boolean recursive) throws IOException {
        Path dir = path(prefix.substring(0, prefix.lastIndexOf('/') + 1));
        if (!Files.isDirectory(dir)) {
            return Collections.emptyIterator();
        }
        List<ObjectInfo> infos = new ArrayList<>();
        try (Stream<Path> paths = recursive ? Files.walk(dir) : Files.list(dir)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // A walk also yields every directory under the prefix as a "/" key, including
                // parents created only by moveIn, whereas S3 lists only keys that were written.
                String key = bucketDir.relativize(p).toString().replace(File.separatorChar, '/')
                    + (Files.isDirectory(p) ? "/" : "");
                if (!p.equals(bucketDir) && key.startsWith(prefix)) {
                    infos.add(info(key, p));
                }
            }
        }
        infos.sort(Comparator.comparing(ObjectInfo::key));
        return infos.iterator();
    }

    @Override
    public void delete(String key) throws IOException {
        Path p = path(key);
        if (key.endsWith("/") != Files.isDirectory(p)) {
            return;
        }
        // A directory key with keys under it is not removed, so head still finds it afterwards,
        // whereas S3 removes such a key and leaves the keys under it.
        try {
            Files.deleteIfExists(p);
        } catch (DirectoryNotEmptyException e) {
            // Like a prefix, the directory stays while keys remain under it.
        }
    }

    @Override
    public void copy(String srcKey, String dstKey) throws IOException {
        if (srcKey.endsWith("/")) {
            Files.createDirectories(path(dstKey));
            return;
        }
        Path tmp = uploadsDir.resolve(UUID.randomUUID() + ".tmp");
        Files.copy(path(srcKey), tmp);
        moveIn(tmp, dstKey);
    }

    private static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String etag(byte[] data) {
        return BaseEncoding.base16().lowerCase().encode(md5().digest(data));
    }

    private static byte[] digest(Path file) throws IOException {
        MessageDigest md = md5();
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return md.digest();
    }
}
