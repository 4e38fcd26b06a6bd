/*
 * Gives the data server a stable id across restarts. create reads the id from a meta file in the
 * configured directory, or registers with the master for a new id and saves it. delete removes
 * that file, so the next create registers again.
 */
package io.proton.core.data.server;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.common.util.UUIDUtils;
import io.proton.core.data.client.MasterClient;
import io.proton.core.meta.store.PackUtil;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class DSMetaUtil {

    private static final String META_FILE = "dataserver.meta";

    private DSMetaUtil() {}

    public static DSMeta create(
            Conf conf, MasterClient masterClient, Endpoint endpoint) throws IOException {
        String meta = conf.get(ConfKeys.DATA_SERVER_META_DIR);
        Path metaDir = Paths.get(meta);

        // A newly created directory is opened to all users (ownerOnly is false). If it already
        // existed, or mkdirs failed, the else branch only checks that a directory is there, so a
        // failed mkdirs is reported as "Failed to create".
        if (!metaDir.toFile().exists() && metaDir.toFile().mkdirs()) {
            Preconditions.checkState(metaDir.toFile().setWritable(true, false),
                    "Failed to change dir permission to writeable, dir: %s", metaDir);
            Preconditions.checkState(metaDir.toFile().setReadable(true, false),
                    "Failed to change dir permission to readable, dir: %s", metaDir);
        } else {
            Preconditions.checkArgument(metaDir.toFile().exists(),
                    "Failed to create server meta dir, dir: %s", metaDir);
            Preconditions.checkArgument(metaDir.toFile().isDirectory(),
                    "Server meta dir should be a directory, dir: %s", metaDir);
        }

        // A saved meta file wins, and no call is made to the master.
        byte[] data = readMeta(metaDir);
        if (data != null) {
            return PackUtil.unpackDSMeta(data);
        }

        // Registration happens only when no meta file exists.
        long dsId = masterClient.registerDataServer(endpoint);
        DSMeta dsMeta = new DSMeta(dsId);
        saveMeta(metaDir, PackUtil.packDSMeta(dsMeta));
        return dsMeta;
    }

    public static void delete(Conf conf) {
        String meta = conf.get(ConfKeys.DATA_SERVER_META_DIR);
        Path metaDir = Paths.get(meta);
        Path metaFile = metaDir.resolve(META_FILE);
        try {
            // A missing meta file is not an error.
            if (metaFile.toFile().exists()) {
                Files.delete(metaFile);
            }
        } catch (IOException e) {
            throw new RuntimeException(String.format(
                    "Failed to delete dataserver meta file %s.", metaFile), e);
        }
    }

    private static byte[] readMeta(Path metaDir) throws IOException {
        Path metaFile = metaDir.resolve(META_FILE);
        if (metaFile.toFile().exists()) {
            return Files.readAllBytes(metaFile);
        }

        return null;
    }

    private static void saveMeta(Path metaDir, byte[] data) throws IOException {
        // The data goes to a new file with a random suffix (CREATE_NEW) and is then renamed, so
        // the meta file name is only ever given to a fully written file.
        Path tmpFile = metaDir.resolve(META_FILE + "." + UUIDUtils.random());
        Files.write(tmpFile, data, StandardOpenOption.CREATE_NEW);
        if (!tmpFile.toFile().renameTo(metaDir.resolve(META_FILE).toFile())) {
            throw new IOException("Failed to save dataserver meta file.");
        }
    }
}
