/*
 * Each pack method writes its fields through a DataOutputStream after the version byte, and the
 * matching unpack method must read them back in the same order and widths, so adding or reordering
 * a field means changing both sides together. Strings and byte arrays go as a 4-byte length
 * followed by the bytes, so an empty string takes 4 bytes. pack and unpack wrap IOException in
 * UncheckedIOException so the lambdas can throw it.
 */
package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.core.data.server.DSMeta;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.Namespace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Binary codec of the values kept in the meta KV store. Every value starts with a format version
 * byte. A block keeps only the storage ids of its locations; their endpoints are resolved when it
 * is read, so a data server that moves keeps its blocks.
 */
public class PackUtil {
    /**
     * Checked by unpack: a value whose first byte differs fails with IllegalStateException instead
     * of being misread.
     */
    private static final byte VERSION = 1;

    private PackUtil() {}

    /**
     * Layout after the version byte: inode, parent, name, type byte, state byte, mode int, group,
     * owner, access time, modified time, length, checksum.
     */
    public static byte[] packInode(INodeInfo inode) {
        return pack(out -> {
            out.writeLong(inode.inode());
            out.writeLong(inode.parentInode());
            writeString(out, inode.name());
            out.writeByte(inode.inodeType().type());
            out.writeByte(inode.inodeState().type());
            out.writeInt(inode.mode());
            writeString(out, inode.group());
            writeString(out, inode.owner());
            out.writeLong(inode.accessTime());
            out.writeLong(inode.modifiedTime());
            out.writeLong(inode.length());
            writeBytes(out, inode.checksum());
        });
    }

    /**
     * The builder calls run in source order, and that order is what reads the stream back in
     * packInode's layout.
     */
    public static INodeInfo unpackInode(byte[] data) {
        return unpack(data, in -> INodeInfo.builder()
                .inode(in.readLong())
                .parentInode(in.readLong())
                .name(readString(in))
                .inodeType(INodeType.valueOf(in.readByte()))
                .inodeState(INodeState.valueOf(in.readByte()))
                .mode(in.readInt())
                .group(readString(in))
                .owner(readString(in))
                .accessTime(in.readLong())
                .modifiedTime(in.readLong())
                .length(in.readLong())
                .checksum(readBytes(in))
                .build());
    }

    /**
     * Always 10 bytes: 1 for the version, 1 for the type and 8 for the inode.
     */
    public static byte[] packEntry(INodeType type, long inode) {
        return pack(out -> {
            out.writeByte(type.type());
            out.writeLong(inode);
        });
    }

    public static Entry unpackEntry(byte[] data) {
        return unpack(data, in -> new Entry(INodeType.valueOf(in.readByte()), in.readLong()));
    }

    /**
     * Only location ids are written, not hosts or ports; a block with two locations packs to
     * 1+8+8+4+4+2*8 = 41 bytes.
     */
    public static byte[] packBlock(BlockInfo block) {
        return pack(out -> {
            out.writeLong(block.blockId());
            out.writeLong(block.offset());
            out.writeInt(block.numBytes());
            out.writeInt(block.locations().length);
            for (BlockLocation location : block.locations()) {
                out.writeLong(location.id());
            }
        });
    }

    /**
     * endpointOf maps each stored id to an endpoint at read time, so locations come back with
     * whatever host and port that mapping gives now.
     */
    public static BlockInfo unpackBlock(byte[] data, Function<Long, Endpoint> endpointOf) {
        return unpack(data, in -> {
            BlockInfo.Builder builder = BlockInfo.builder()
                    .blockId(in.readLong())
                    .offset(in.readLong())
                    .numBytes(in.readInt());
            // The count written by packBlock sizes the array before the ids are read.
            BlockLocation[] locations = new BlockLocation[in.readInt()];
            for (int i = 0; i < locations.length; i++) {
                long id = in.readLong();
                Endpoint endpoint = endpointOf.apply(id);
                locations[i] = new BlockLocation(id, endpoint.host(), endpoint.port());
            }
            return builder.locations(locations).build();
        });
    }

    /**
     * Field order matches unpackKeyInfo: id, key, access time, length, checksum.
     */
    public static byte[] packKeyInfo(KeyInfo keyInfo) {
        return pack(out -> {
            out.writeLong(keyInfo.keyId());
            writeString(out, keyInfo.key());
            out.writeLong(keyInfo.accessTime());
            out.writeLong(keyInfo.length());
            writeBytes(out, keyInfo.checksum());
        });
    }

    public static KeyInfo unpackKeyInfo(byte[] data) {
        return unpack(data, in -> KeyInfo.builder()
                .keyId(in.readLong())
                .key(readString(in))
                .accessTime(in.readLong())
                .length(in.readLong())
                .checksum(readBytes(in))
                .build());
    }

    /**
     * The namespace's whole configuration is kept, so its block size and the rest stay as they
     * were at creation when the global configuration changes.
     */
    public static byte[] packNamespace(Namespace ns) {
        return pack(out -> {
            out.writeLong(ns.id());
            writeString(out, ns.scheme());
            writeString(out, ns.name());
            // The map's iteration order is not kept; unpackNamespace puts the pairs into a
            // HashMap, so order does not matter.
            Map<String, String> props = ns.conf().unmodifiableMap();
            out.writeInt(props.size());
            for (Map.Entry<String, String> e : props.entrySet()) {
                writeString(out, e.getKey());
                writeString(out, e.getValue());
            }
        });
    }

    public static Namespace unpackNamespace(byte[] data) {
        return unpack(data, in -> {
            long id = in.readLong();
            String scheme = readString(in);
            String name = readString(in);
            int size = in.readInt();
            Map<String, String> props = new HashMap<>();
            for (int i = 0; i < size; i++) {
                // The key is read before the value because Java evaluates arguments left to right.
                props.put(readString(in), readString(in));
            }
            return Namespace.of(id, scheme, name, new Conf(props));
        });
    }

    /**
     * Only the data server id is stored: 9 bytes with the version.
     */
    public static byte[] packDSMeta(DSMeta meta) {
        return pack(out -> out.writeLong(meta.getDsId()));
    }

    public static DSMeta unpackDSMeta(byte[] data) {
        return unpack(data, in -> new DSMeta(in.readLong()));
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private interface Reader<T> {
        T read(DataInputStream in) throws IOException;
    }

    private static byte[] pack(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Written before the body so that every value carries the format version.
            out.writeByte(VERSION);
            writer.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Bytes left after the reader's last field are ignored. A value shorter than its fields ends
     * in EOFException, which reaches the caller as UncheckedIOException.
     */
    private static <T> T unpack(byte[] data, Reader<T> reader) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte version = in.readByte();
            if (version != VERSION) {
                throw new IllegalStateException("Unknown pack format version: " + version);
            }
            return reader.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // The length prefix sizes the array, and readFully fails with EOFException if fewer bytes
        // follow.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * The string is encoded as UTF-8, so the prefix counts bytes, not chars: "é" is stored as
     * length 2 plus 2 bytes.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s.getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
