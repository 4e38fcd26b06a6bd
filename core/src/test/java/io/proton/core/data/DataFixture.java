/*
 * Shared setup for data-server tests. conf places the object store, the meta dir and two cache
 * disks under one root, with 512-byte chunks and 4 chunks per packet. writeFile stores bytes at
 * SRC and returns their checksum, while randomBytes and freePort supply test data and a port.
 */
package io.proton.core.data;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Random;

/**
 * A data server's configuration under one directory, and a file in the local object store.
 */
public final class DataFixture {
    public static final String SRC = "obj://bucket/dir/file";

    private DataFixture() {
    }

    public static Conf conf(File root) {
        return new Conf()
            .set(ConfKeys.STUB_OBJECT_STORAGE_ROOT, new File(root, "objects").getPath())
            .set(ConfKeys.DATA_SERVER_META_DIR, new File(root, "meta").getPath())
            .set(ConfKeys.BLOCK_CACHE_DISK_DATA_DIRS,
                List.of(new File(root, "disk1").getPath(), new File(root, "disk2").getPath()))
            .set(NsConfKeys.NS_CHUNK_SIZE, 512)
            .set(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET, 4);
    }

    /**
     * Writes data to SRC through the backend file system and returns the object's checksum.
     */
    public static byte[] writeFile(Conf conf, byte[] data) throws IOException {
        try (BackendFSPool pool = new BackendFSPool(conf)) {
            BackendFS fs = pool.getOrCreate(SRC);
            try (OutputStream out = fs.create(SRC, true, true)) {
                out.write(data);
            }
            return fs.getFileStatus(SRC).checksum();
        }
    }

    public static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with size makes the data repeatable: equal sizes always give equal bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is closed before the port is returned,
        // so something else could bind it before the test server does.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
