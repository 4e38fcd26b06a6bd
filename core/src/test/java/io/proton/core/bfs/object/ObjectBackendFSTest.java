/*
 * Exercises an ObjectBackendFS over a local stub object store in a single run. The steps cover a
 * multipart write that stays hidden until commit, ranged reads keyed by checksum, listing, rename
 * into a directory, replacement, recursive delete, abort, and create over a directory. Each step
 * relies on the state the steps before it leave behind.
 */
package io.proton.core.bfs.object;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Range;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.entity.FileStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectBackendFSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects the src of each status the iterator yields, in iteration order, so listings can be
     * compared as plain lists.
     */
    private static List<String> srcs(Iterator<FileStatus> it) {
        List<String> srcs = new ArrayList<>();
        it.forEachRemaining(s -> srcs.add(s.src()));
        return srcs;
    }

    @Test
    public void testWriteCommitReadListRenameDelete() throws Exception {
        // With a part size of 4, the 10-byte write below splits into parts of 4, 4 and 2 bytes.
        Conf conf = new Conf()
            .set(ConfKeys.STUB_OBJECT_STORAGE_ROOT.key(), tmp.getRoot().getPath())
            .set(ConfKeys.OBJECT_STORAGE_PART_SIZE.key(), "4");
        try (ObjectBackendFS fs = new ObjectBackendFS()) {
            fs.initialize(URI.create("oss://bucket"), conf);

            // Three parts; the file shows only once committed.
            FSOutputStream out = fs.create("/a/b/f", false, false);
            out.write("0123456789".getBytes(UTF_8));
            out.close();
            assertNull(fs.getFileStatusOrNull("/a/b/f"));
            // Commit data travels encoded, as from the client to the meta server.
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            CommitData.encodeTo(encoded, out.commitData());
            // commitFile returns the committed object's checksum, and later opens must present
            // that checksum.
            byte[] checksum =
                fs.commitFile(CommitData.decodeFrom(new ByteArrayInputStream(encoded.toByteArray())));
            FileStatus status = fs.getFileStatus("/a/b/f");
            assertEquals(10, status.length());
            assertArrayEquals(checksum, status.checksum());
            // Range.of(3, 4) reads four bytes from offset 3, which gives "3456" out of
            // "0123456789".
            try (FSInputStream in = fs.open("/a/b/f", checksum, Range.of(3, 4))) {
                assertEquals("3456", new String(in.readAllBytes(), UTF_8));
            }

            fs.mkdirs("/a/c");
            // A non-recursive listing gives only the direct children, as full uris with scheme and
            // bucket. The recursive one, given a full uri, also reaches /a/b/f.
            assertEquals(List.of("oss://bucket/a/b", "oss://bucket/a/c"), srcs(fs.list("/a", false)));
            assertEquals(List.of("oss://bucket/a/b", "oss://bucket/a/b/f", "oss://bucket/a/c"),
                srcs(fs.list("oss://bucket/a", true)));

            // Into an existing directory, under the source's name.
            fs.rename("/a/b", "/a/c");
            assertNull(fs.getFileStatusOrNull("/a/b"));
            assertArrayEquals(checksum, fs.getFileStatus("/a/c/b/f").checksum());

            // Replaced content: a read with the old checksum fails.
            try (FSOutputStream replace = fs.create("/a/c/b/f", true, true)) {
                replace.write('x');
            }
            // The replace gave the file new content, so opening it with the first checksum is
            // expected to throw.
            assertThrows(IOException.class, () -> fs.open("/a/c/b/f", checksum, Range.of(0, 1)));

            // The recursive delete of /a also removes the renamed file /a/c/b/f.
            assertTrue(fs.delete("/a", true));
            assertNull(fs.getFileStatusOrNull("/a/c/b/f"));

            FSOutputStream aborted = fs.create("/g", false, false);
            aborted.close();
            // /g was never committed, and aborting its commit data leaves no file at that path.
            fs.abortFile(aborted.commitData());
            assertNull(fs.getFileStatusOrNull("/g"));

            fs.mkdirs("/d");
            // Even with both flags true, as in the replace above, create throws when the path is a
            // directory.
            assertThrows(FileAlreadyExistsException.class, () -> fs.create("/d", true, true));
        }
    }
}
