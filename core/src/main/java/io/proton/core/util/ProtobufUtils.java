/*
 * Maps the core entities to and from their generated protobuf messages field by field. File
 * statuses and block lists are read from messages, while block lists, cache stats and data-server
 * views are written to them. Enums cross over by constant name. The list converters map each
 * element in turn and keep list order.
 */
package io.proton.core.util;

import io.proton.cache.CacheStat;
import io.proton.common.object.ChecksumType;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.statistic.DataServerView;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts between the entities and their protobuf messages.
 */
public final class ProtobufUtils {

    private ProtobufUtils() {
    }

    public static FileStatus toFileStatus(BaseProto.FileStatus pb) {
        // Only the DIR inode type counts as a directory, and any other type gives a file. The
        // checksum ByteString is copied out into a new byte array.
        return new FileStatus(pb.getSrc(), pb.getInodeType() == BaseProto.FileStatus.INodeType.DIR,
                pb.getMode(), pb.getGroup(), pb.getOwner(), pb.getAccessTime(), pb.getModifiedTime(),
                pb.getLength(), pb.getChecksum().toByteArray(), pb.getBlockSize(), pb.getReplication());
    }

    public static List<FileStatus> toFileStatuses(List<BaseProto.FileStatus> pbs) {
        // Reuses toFileStatus for each element; an empty input list gives an empty list.
        return pbs.stream().map(ProtobufUtils::toFileStatus).collect(Collectors.toList());
    }

    public static List<BlockInfo> toBlockInfos(List<BaseProto.BlockInfo> pbs) {
        // Each location becomes a BlockLocation of id, host and port in message order, and a block
        // with no locations gets an empty array.
        return pbs.stream().map(pb -> BlockInfo.builder()
                .blockId(pb.getBlockId())
                .offset(pb.getOffset())
                .numBytes(pb.getNumBytes())
                .locations(pb.getLocationsList().stream()
                        .map(l -> new BlockLocation(l.getId(), l.getHost(), l.getPort()))
                        .toArray(BlockLocation[]::new))
                .build()).collect(Collectors.toList());
    }

    public static List<BaseProto.BlockInfo> toBlockInfosPB(List<BlockInfo> blocks) {
        return blocks.stream().map(b -> {
            BaseProto.BlockInfo.Builder builder = BaseProto.BlockInfo.newBuilder()
                    .setBlockId(b.blockId())
                    .setOffset(b.offset())
                    .setNumBytes(b.numBytes());
            // Locations are added in array order, so a round trip through toBlockInfos keeps them
            // in the same order.
            for (BlockLocation l : b.locations()) {
                builder.addLocations(BaseProto.BlockLocation.newBuilder()
                        .setId(l.id()).setHost(l.host()).setPort(l.port()));
            }
            return builder.build();
        }).collect(Collectors.toList());
    }

    public static CacheStat toCacheStat(BaseProto.CacheStat pb) {
        // The ten fields are passed by position, so their order must match CacheStat's constructor
        // and the setters in toCacheStatPB.
        return new CacheStat(pb.getName(), pb.getTotalBytes(), pb.getUsedBytes(), pb.getPendingBytes(),
                pb.getCacheBytes(), pb.getCacheEntries(), pb.getCacheHitCount(), pb.getCacheMissCount(),
                pb.getReadBytes(), pb.getWriteBytes());
    }

    public static BaseProto.CacheStat toCacheStatPB(CacheStat stat) {
        return BaseProto.CacheStat.newBuilder()
                .setName(stat.name())
                .setTotalBytes(stat.totalBytes())
                .setUsedBytes(stat.usedBytes())
                .setPendingBytes(stat.pendingBytes())
                .setCacheBytes(stat.cacheBytes())
                .setCacheEntries(stat.cacheEntries())
                .setCacheHitCount(stat.cacheHitCount())
                .setCacheMissCount(stat.cacheMissCount())
                .setReadBytes(stat.readBytes())
                .setWriteBytes(stat.writeBytes())
                .build();
    }

    /**
     * Each view's endpoint is split into host and port, and its cache stat goes through
     * toCacheStatPB. Its state is matched to the protobuf enum by name, so valueOf throws
     * IllegalArgumentException for a state with no protobuf constant of that name.
     */
    public static List<BaseProto.DataServerView> toDataServerViewsPB(List<DataServerView> views) {
        return views.stream().map(v -> BaseProto.DataServerView.newBuilder()
                .setHost(v.endpoint().host())
                .setPort(v.endpoint().port())
                .setCacheStat(toCacheStatPB(v.cacheStat()))
                .setDataServerState(BaseProto.DataServerView.DataServerState.valueOf(v.dataServerState().name()))
                .setLastTickTimeMills(v.lastTickTimeMills())
                .build()).collect(Collectors.toList());
    }

    /**
     * Matched by constant name; a ChecksumType with no protobuf constant of the same name makes
     * valueOf throw IllegalArgumentException.
     */
    public static DataServerProto.ChecksumType toChecksumTypePB(ChecksumType type) {
        return DataServerProto.ChecksumType.valueOf(type.name());
    }
}
