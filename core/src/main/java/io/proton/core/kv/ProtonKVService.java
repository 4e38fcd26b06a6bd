/*
 * Serves the KVService RPCs by unpacking each protobuf request, calling a local KVStore created
 * from configuration, and packing the result into a response. It registers under the name "kv",
 * exposes itself through a reflective blocking service, and rethrows the store's KVException as
 * ServiceException for the RPC layer. Its encoding mirrors ProtonKV on the client: unset optional
 * fields stand for null, multiGet sends values only for keys that have one, and scan returns at
 * most one page per call along with a hasMore flag.
 */
package io.proton.core.kv;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.core.meta.server.MetaService;
import io.proton.core.meta.store.MetaStoreKVStoreBuilder;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.KVServerProto;
import io.proton.shaded.proto.generated.KVServerProto.CasRequest;
import io.proton.shaded.proto.generated.KVServerProto.CasResponse;
import io.proton.shaded.proto.generated.KVServerProto.DeleteRequest;
import io.proton.shaded.proto.generated.KVServerProto.DeleteResponse;
import io.proton.shaded.proto.generated.KVServerProto.GetRequest;
import io.proton.shaded.proto.generated.KVServerProto.GetResponse;
import io.proton.shaded.proto.generated.KVServerProto.KV;
import io.proton.shaded.proto.generated.KVServerProto.KVService;
import io.proton.shaded.proto.generated.KVServerProto.MultiGetRequest;
import io.proton.shaded.proto.generated.KVServerProto.MultiGetResponse;
import io.proton.shaded.proto.generated.KVServerProto.PutRequest;
import io.proton.shaded.proto.generated.KVServerProto.PutResponse;
import io.proton.shaded.proto.generated.KVServerProto.ResetRequest;
import io.proton.shaded.proto.generated.KVServerProto.ResetResponse;
import io.proton.shaded.proto.generated.KVServerProto.ScanRequest;
import io.proton.shaded.proto.generated.KVServerProto.ScanResponse;
import io.proton.shaded.proto.generated.KVServerProto.WriteBatchRequest;
import io.proton.shaded.proto.generated.KVServerProto.WriteBatchResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Wrap the KV store as a proton meta server.
 */
public class ProtonKVService implements
        KVService.BlockingInterface,
        MetaService {
    /**
     * Upper bound on rows in one ScanResponse; the client pages through larger ranges with
     * repeated requests. Example: 2500 matching rows come back as pages of 1000, 1000 and 500 rows
     * with hasMore true, true, false.
     */
    private static final int SCAN_BATCH_SIZE = 1000;

    /**
     * Local store that every RPC delegates to; close shuts it down.
     */
    private final KVStore kvStore;

    /**
     * MetaStoreKVStoreBuilder picks the backing store from conf.
     */
    public ProtonKVService(Conf conf) {
        this.kvStore = MetaStoreKVStoreBuilder.createKVStore(conf);
    }

    @Override
    public String name() {
        // The same string ProtonKV passes as its RpcClient name.
        return "kv";
    }

    @Override
    public BlockingService blockingService() {
        // The reflective service dispatches each incoming KVService call to the matching method of
        // this object.
        return KVService.newReflectiveBlockingService(this);
    }

    @Override
    public void close() throws IOException {
        CommonUtils.runQuietly(kvStore::shutdown);
    }

    @Override
    public GetResponse get(RpcController controller, GetRequest request)
            throws ServiceException {
        try {
            byte[] value = kvStore
                    .get(request.getCf().toByteArray(), request.getKey()
                            .toByteArray());
            GetResponse.Builder builder = GetResponse.newBuilder();
            // A null value leaves the field unset, which ProtonKV reads back as null.
            if (value != null) {
                builder.setValue(ByteString.copyFrom(value));
            }
            return builder.build();
        } catch (KVException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public MultiGetResponse multiGet(RpcController controller,
                                     MultiGetRequest request)
            throws ServiceException {
        try {
            List<byte[]> values = kvStore
                    .multiGet(request.getCfsList().stream()
                                .map(ByteString::toByteArray)
                                .collect(Collectors.toList()),
                            request.getKeysList().stream()
                                .map(ByteString::toByteArray)
                                .collect(Collectors.toList()));
            MultiGetResponse.Builder builder = MultiGetResponse.newBuilder();
            // Each key gets one exists flag but only non-null values are appended, so the values
            // list can be shorter than the key list and ProtonKV walks it with a separate index.
            for (int i = 0; i < values.size(); i++) {
                byte[] value = values.get(i);
                if (value == null) {
                    builder.addExists(false);
                } else {
                    builder.addExists(true);
                    builder.addValues(ByteString.copyFrom(value));
                }
            }
            return builder.build();
        } catch (KVException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public PutResponse put(RpcController controller, PutRequest request)
            throws ServiceException {
        try {
            kvStore.put(request.getPut().getCf().toByteArray(),
                    request.getPut().getKey().toByteArray(),
                    request.getPut().getValue().toByteArray());
            return PutResponse.newBuilder().build();
        } catch (KVException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public WriteBatchResponse writeBatch(RpcController controller,
                                         WriteBatchRequest request)
            throws ServiceException {
        // The whole batch is assembled before the store is called, so the write reaches the store
        // as one writeBatch call.
        Batch batch = new Batch();
        request.getBatch().getOpsList().forEach(op -> {
            switch (op.getOpCase()) {
                case PUT:
                    batch.put(op.getPut().getCf().toByteArray(),
                            op.getPut().getKey().toByteArray(),
                            op.getPut().getValue().toByteArray());
                    break;
                case DELETE:
                    batch.delete(op.getDelete().getCf().toByteArray(),
                            op.getDelete().getKey().toByteArray());
                    break;
                case DELETE_RANGE:
                    KVServerProto.DeleteRange range = op.getDeleteRange();
                    // Start and end are checked with hasStart and hasEnd so an omitted bound
                    // becomes null; cf is read directly.
                    batch.deleteRange(range.getCf().toByteArray(),
                            range.hasStart() ? range.getStart().toByteArray()
                                    : null,
                            range.hasEnd() ? range.getEnd().toByteArray()
                                    : null);
                    break;
                // Ops whose case is none of the three handled ones, such as an op with no case
                // set, are skipped without error.
                default:
                    break;
            }
        });
        try {
            kvStore.writeBatch(batch);
            return WriteBatchResponse.newBuilder().build();
        } catch (KVException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public DeleteResponse delete(RpcController controller,
                                 DeleteRequest request)
            throws ServiceException {
        try {
            kvStore.delete(request.getDelete().getCf().toByteArray(),
                        request.getDelete().getKey().toByteArray());
            return DeleteResponse.newBuilder().build();
        } catch (KVException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public ScanResponse scan(RpcController controller, ScanRequest request)
            throws ServiceException {
        try {
            KVServerProto.Scan scan = request.getScan();
            Scan.Builder scanBuilder = Scan.builder();
            // Unset bounds become null, the inverse of how ProtonKV.build leaves null bounds out.
            scanBuilder.startAt(scan.hasStart() ? scan.getStart().toByteArray()
                            : null,
                        scan.getIncludeStart());
            scanBuilder.stopAt(scan.hasStop() ? scan.getStop().toByteArray()
                            : null,
                        scan.getIncludeStop());
            scanBuilder.reversed(scan.getReserved());
            ScanResponse.Builder responseBuilder = ScanResponse.newBuilder();
            // A fresh store iterator is opened per request and closed by try-with-resources, so no
            // cursor survives between pages; the client resumes by key instead.
            try (KVIter iter = kvStore.scan(scan.getCf().toByteArray(),
                                    scanBuilder.build())) {
                int rows = 0;
                // The loop stops once the store is exhausted or SCAN_BATCH_SIZE rows have been
                // added.
                while (iter.hasNext() && rows < SCAN_BATCH_SIZE) {
                    KeyValue kv = iter.next();
                    responseBuilder.addKvs(KV.newBuilder()
                            .setKey(ByteString.copyFrom(kv.key()))
                            .setValue(ByteString.copyFrom(kv.val()))
                            .build());
                    rows++;
                }
                // hasMore is true only when a row remains after the page filled up; the client
                // stops paging once it sees false.
                responseBuilder.setHasMore(iter.hasNext());
            }
            return responseBuilder.build();
        } catch (KVException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public CasResponse cas(RpcController controller, CasRequest request)
            throws ServiceException {
        try {
            // Unset expected or updated fields become null, matching ProtonKV.cas, which omits
            // null arguments.
            boolean success = kvStore.cas(request.getCf().toByteArray(),
                                        request.getKey().toByteArray(),
                                        request.hasExpected()
                                                ? request.getExpected()
                                                .toByteArray() : null,
                                        request.hasUpdated() ? request
                                                .getUpdated().toByteArray()
                                                : null);
            return CasResponse.newBuilder().setSuccess(success).build();
        } catch (KVException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public ResetResponse reset(RpcController controller, ResetRequest request)
            throws ServiceException {
        try {
            // Delegates straight to the store; the response carries no data.
            kvStore.reset();
            return ResetResponse.newBuilder().build();
        } catch (KVException e) {
            throw new ServiceException(e);
        }
    }
}
