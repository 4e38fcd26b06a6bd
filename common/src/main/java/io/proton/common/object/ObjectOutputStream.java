package io.proton.common.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.util.concurrent.Futures;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Writes an object as a multipart upload whose parts of OBJECT_STORAGE_PART_SIZE bytes are
 * uploaded on the given pool while writing goes on. The object key is the path of dest.
 *
 * <p>With completeOnClose, close completes the upload, or puts the object in one request when it
 * fits in one part. Without it, the upload always has at least one part, even for an empty object,
 * and close hands the parts to finishUpload.
 */
public class ObjectOutputStream extends OutputStream {
    private final ObjectStorage storage;
    private final ExecutorService uploadPool;
    private final String key;
    private final boolean completeOnClose;
    private final int partSize;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final List<Future<Part>> parts = new ArrayList<>();
    private String uploadId;
    private long totalWroteSize = 0;
    private boolean closed = false;

    public ObjectOutputStream(ObjectStorage storage, ExecutorService uploadPool, Conf conf,
                              URI dest, boolean completeOnClose) {
        this.storage = storage;
        this.uploadPool = uploadPool;
        this.key = dest.getPath().startsWith("/") ? dest.getPath().substring(1) : dest.getPath();
        this.completeOnClose = completeOnClose;
        this.partSize = conf.get(ConfKeys.OBJECT_STORAGE_PART_SIZE);
    }

    public long totalWroteSize() {
        return totalWroteSize;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, partSize - buffer.size());
            buffer.write(buf, off, n);
            totalWroteSize += n;
            off += n;
            len -= n;
            if (buffer.size() == partSize) {
                uploadPart();
            }
        }
    }

    private void uploadPart() throws IOException {
        if (uploadId == null) {
            uploadId = storage.createMultipartUpload(key);
        }
        String id = uploadId;
        int partNum = parts.size() + 1;
        byte[] data = buffer.toByteArray();
        buffer.reset();
        parts.add(uploadPool.submit(() -> storage.uploadPart(key, id, partNum, data)));
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (completeOnClose && uploadId == null) {
            storage.put(key, buffer.toByteArray());
            return;
        }
        try {
            if (buffer.size() > 0 || parts.isEmpty()) {
                uploadPart();
            }
            List<Part> uploaded = new ArrayList<>(parts.size());
            for (Future<Part> part : parts) {
                uploaded.add(Futures.getChecked(part, IOException.class));
            }
            finishUpload(key, uploadId, uploaded);
        } catch (IOException | RuntimeException e) {
            // A failed upload is dropped, once no part is still being sent, so that the store
            // keeps none of its parts.
            for (Future<Part> part : parts) {
                CommonUtils.runQuietly(part::get);
            }
            if (uploadId != null) {
                CommonUtils.runQuietly(() -> storage.abortMultipartUpload(key, uploadId));
            }
            throw e;
        }
    }

    /**
     * Called by close with every part, in part order.
     */
    protected void finishUpload(String key, String uploadId, List<Part> parts) throws IOException {
        storage.completeUpload(key, uploadId, parts);
    }
}
