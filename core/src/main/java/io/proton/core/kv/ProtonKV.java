/*
 * Client-side KVStore that forwards each operation as a blocking protobuf RPC to a remote KV
 * service such as ProtonKVService. initialize must run first: it builds the RPC client and stub
 * and sets the running flag that checkState tests at the start of every public operation except
 * initialize and shutdown. Each call copies its byte arrays into ByteStrings, sends one request
 * and rethrows ServiceException as KVException. Scans are paged: ScanIter requests one batch at a
 * time and starts each later request just past the last key it received. The static build helpers
 * turn the core Put, Delete, DeleteRange and Scan types into their protobuf forms.
 */
package io.proton.core.kv;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.KVServerProto;
import io.proton.shaded.proto.generated.KVServerProto.CasRequest;
import io.proton.shaded.proto.generated.KVServerProto.CasResponse;
import io.proton.shaded.proto.generated.KVServerProto.DeleteRequest;
import io.proton.shaded.proto.generated.KVServerProto.GetRequest;
import io.proton.shaded.proto.generated.KVServerProto.GetResponse;
import io.proton.shaded.proto.generated.KVServerProto.KVService;
import io.proton.shaded.proto.generated.KVServerProto.KVService.BlockingInterface;
import io.proton.shaded.proto.generated.KVServerProto.MultiGetRequest;
import io.proton.shaded.proto.generated.KVServerProto.MultiGetResponse;
import io.proton.shaded.proto.generated.KVServerProto.Op;
import io.proton.shaded.proto.generated.KVServerProto.PutRequest;
import io.proton.shaded.proto.generated.KVServerProto.WriteBatchRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class ProtonKV implements KVStore {

    /**
     * RPC client created in initialize; shutdown closes it at most once.
     */
    private RpcClient client;

    /**
     * Blocking KVService stub whose channels come from client; every remote call in this class
     * goes through it.
     */
    private BlockingInterface stub;

    /**
     * Set true by initialize and false by shutdown; checkState rejects calls while it is false.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Must be called before any other method. client is assigned before the stub is built because
     * the stub factory lambda opens channels on it, and the running flag is set only after both
     * exist.
     */
    public void initialize(KVStoreOpts opts, Conf conf) throws KVException {
        client = new RpcClient("kv", conf,
                              conf.get(ConfKeys.RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM));
        stub = RpcClientUtils.createMetaStub(conf, e -> {
            return KVService.newBlockingStub(client.createRpcChannel(e));
        });

        isRunning.set(true);
    }

    @Override
    public byte[] get(byte[] cf, byte[] key) throws KVException {
        checkState();
        try {
            // The server sets value only when its store returned a non-null value, so an unset
            // field maps back to null here.
            GetResponse response = stub.get(ProtonRpcController.DEFAULT,
                                    GetRequest.newBuilder()
                                    .setCf(ByteString.copyFrom(cf))
                                    .setKey(ByteString.copyFrom(key))
                                    .build());
            return response.hasValue() ? response.getValue().toByteArray()
                    : null;
        } catch (ServiceException e) {
            throw new KVException(e);
        }
    }

    @Override
    public List<byte[]> multiGet(List<byte[]> cfs, List<byte[]> keys)
            throws KVException {
        checkState();
        Preconditions.checkArgument(cfs.size() == keys.size(),
                "For each key there must be a ColumnFamilyHandle.");
        // The request carries two parallel lists where entry i pairs cfs[i] with keys[i]; the size
        // check above keeps them aligned.
        MultiGetRequest.Builder builder = MultiGetRequest.newBuilder();
        for (int i = 0; i < cfs.size(); i++) {
            builder.addCfs(ByteString.copyFrom(cfs.get(i)));
            builder.addKeys(ByteString.copyFrom(keys.get(i)));
        }
        try {
            MultiGetResponse response = stub
                                .multiGet(ProtonRpcController.DEFAULT,
                                    builder.build());
            List<byte[]> values = new ArrayList<>();
            // Values are only sent for existing keys, so they are consumed in order
            int valueIndex = 0;
            // One result per exists flag. Example: exists [true, false, true] with values [v0, v2]
            // yields [v0, null, v2].
            for (int i = 0; i < response.getExistsCount(); i++) {
                if (response.getExists(i)) {
                    values.add(response.getValues(valueIndex++).toByteArray());
                } else {
                    values.add(null);
                }
            }
            return values;
        } catch (ServiceException e) {
            throw new KVException(e);
        }
    }

    @Override
    public void put(byte[] cf, byte[] key, byte[] value) throws KVException {
        checkState();
        try {
            // The single Put goes through the same protobuf conversion that batch ops use.
            stub.put(ProtonRpcController.DEFAULT,
                    PutRequest.newBuilder().setPut(ProtonKV
                            .build(new Put(cf, key, value))).build());
        } catch (ServiceException e) {
            throw new KVException(e);
        }
    }

    @Override
    public void writeBatch(Batch batch) throws KVException {
        checkState();
        // All ops are converted before the RPC, so an unsupported op type throws
        // IllegalArgumentException from buildOp and nothing is sent.
        KVServerProto.Batch.Builder builder = KVServerProto.Batch.newBuilder();
        batch.ops().stream().map(ProtonKV::buildOp)
                .forEach(builder::addOps);
        try {
            stub.writeBatch(ProtonRpcController.DEFAULT,
                    WriteBatchRequest.newBuilder().setBatch(builder.build())
                        .build());
        } catch (ServiceException e) {
            throw new KVException(e);
        }
    }

    @Override
    public void delete(byte[] cf, byte[] key) throws KVException {
        checkState();
        try {
            stub.delete(ProtonRpcController.DEFAULT,
                    DeleteRequest.newBuilder().setDelete(ProtonKV
                    .build(new Delete(cf, key))).build());
        } catch (ServiceException e) {
            throw new KVException(e);
        }
    }

    @Override
    public KVIter scan(byte[] cf, Scan scan) throws KVException {
        checkState();
        // No RPC happens here; the first batch is fetched lazily by the iterator's first hasNext
        // or next.
        return new ScanIter(cf, scan);
    }

    @Override
    public boolean cas(byte[] cf, byte[] key, byte[] expected, byte[] updated)
            throws KVException {
        checkState();
        CasRequest.Builder builder = CasRequest.newBuilder()
                .setCf(ByteString.copyFrom(cf))
                .setKey(ByteString.copyFrom(key));
        // A null expected or updated is left unset instead of copied, and ProtonKVService turns an
        // unset field back into null.
        if (expected != null) {
            builder.setExpected(ByteString.copyFrom(expected));
        }
        if (updated != null) {
            builder.setUpdated(ByteString.copyFrom(updated));
        }
        try {
            CasResponse response = stub
                    .cas(ProtonRpcController.DEFAULT, builder.build());
            return response.getSuccess();
        } catch (ServiceException e) {
            throw new KVException(e);
        }
    }

    /**
     * Iterates a remote scan, fetching the next batch after the last
     * returned key once the current batch is used up.
     */
    class ScanIter implements KVIter {

        private byte[] cf;
        private Scan scan;
        /**
         * Iterator over the current batch; it starts empty so the first advance fetches a batch
         * using the caller's original bounds.
         */
        private Iterator<KeyValue> inner;
        /**
         * One-element lookahead: an entry advance has fetched but next has not yet returned; null
         * when nothing is buffered.
         */
        private KeyValue next;
        /**
         * Most recent entry taken from any batch; its key becomes the exclusive start of the
         * following request.
         */
        private KeyValue last;
        /**
         * Copy of the server's hasMore flag from the latest response; once false, a drained batch
         * ends the iteration.
         */
        private boolean hasMore = true;
        private boolean closed = false;

        ScanIter(byte[] cf, Scan scan) {
            this.cf = cf;
            this.scan = scan;
            inner = new ArrayList<KeyValue>().iterator();
        }

        @Override
        public void close() {
            closed = true;
        }

        /**
         * Fills next if possible and reports whether it holds an entry. Repeated calls without
         * next() consume nothing because a buffered entry is returned first; a new batch is
         * fetched only when inner is drained and the server reported more.
         */
        private boolean advance() {
            if (next != null) {
                return true;
            }
            if (inner.hasNext()) {
                next = inner.next();
                last = next;
                return true;
            } else {
                if (!hasMore) {
                    return false;
                }
                return nextBatch();
            }
        }

        /**
         * The first request uses the caller's bounds as given; later ones keep the stop bound and
         * direction but start exclusively at the last key. Example: if a batch ends at key k, the
         * next request is startAt(k, false), so k is not returned twice.
         */
        private boolean nextBatch() {
            Scan.Builder scanBuilder = Scan.builder();
            if (last == null) {
                scanBuilder.startAt(scan.start(), scan.includeStart())
                    .stopAt(scan.stop(), scan.includeStop())
                    .reversed(scan.reversed());
            } else {
                scanBuilder.startAt(last.key(), false)
                    .stopAt(scan.stop(), scan.includeStop())
                    .reversed(scan.reversed());
            }
            KVServerProto.ScanResponse response;
            try {
                response = stub.scan(ProtonRpcController.DEFAULT,
                        KVServerProto.ScanRequest.newBuilder()
                            .setScan(build(cf, scanBuilder.build()))
                            .build());
            } catch (ServiceException e) {
                // hasNext and next declare no checked exception here, so the RPC failure is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
            List<KeyValue> kvs = response.getKvsList().stream()
                    .map(kv -> new KeyValue(
                            kv.getKey().toByteArray(),
                            kv.getValue().toByteArray()))
                    .collect(Collectors.toList());
            // An empty batch ends the scan even if an earlier response reported more.
            if (kvs.isEmpty()) {
                hasMore = false;
                return false;
            }
            inner = kvs.iterator();
            // The batch is non-empty here, so its first element fills the lookahead directly and
            // becomes the resume key.
            next = inner.next();
            last = next;

            hasMore = response.getHasMore();
            return true;
        }

        @Override
        public boolean hasNext() {
            Preconditions.checkState(!closed, "Iter is closed");
            return advance();
        }


        @Override
        public KeyValue next() {
            // Goes through advance so next() works without a preceding hasNext, then clears the
            // lookahead so the following call moves on.
            if (!advance()) {
                throw new IllegalStateException("No more elements");
            }

            KeyValue kv = next;
            next = null;

            return kv;
        }
    }

    @Override
    public void reset() throws KVException {
        checkState();
        try {
            stub.reset(ProtonRpcController.DEFAULT,
                    KVServerProto.ResetRequest.newBuilder().build());
        } catch (ServiceException e) {
            throw new KVException(e);
        }
    }

    @Override
    public void shutdown() throws KVException {
        // Clears the flag, so every later call fails in checkState, and closes the RPC client once.
        if (isRunning.getAndSet(false)) {
            CommonUtils.runQuietly(client::close);
        }
    }

    /**
     * Maps each supported core op type to the matching field of the protobuf Op; any other type is
     * rejected with IllegalArgumentException.
     */
    private static Op buildOp(io.proton.core.kv.Op op) {
        if (op.opType() == OpType.PUT) {
            return Op.newBuilder().setPut(ProtonKV
                    .build((io.proton.core.kv.Put)op)).build();
        } else if (op.opType() == OpType.DELETE) {
            return  Op.newBuilder().setDelete(ProtonKV
                    .build((io.proton.core.kv.Delete) op)).build();
        } else if (op.opType() == OpType.DELETE_RANGE) {
            return Op.newBuilder().setDeleteRange(ProtonKV
                    .build((io.proton.core.kv.DeleteRange) op)).build();
        } else {
            throw new IllegalArgumentException("Not supported op type: " + op
                    .opType().name());
        }
    }

    private static KVServerProto.Put build(io.proton.core.kv.Put put) {
        return KVServerProto.Put.newBuilder()
                .setCf(ByteString.copyFrom(put.cf()))
                .setKey(ByteString.copyFrom(put.key()))
                .setValue(ByteString.copyFrom(put.val()))
                .build();
    }

    private static KVServerProto.Delete build(io.proton.core.kv.Delete delete) {
        return KVServerProto.Delete.newBuilder()
                    .setCf(ByteString.copyFrom(delete.cf()))
                    .setKey(ByteString.copyFrom(delete.key()))
                    .build();
    }

    /**
     * A null cf, start or end is left unset; the server's writeBatch restores null for start and
     * end by checking hasStart and hasEnd.
     */
    private static KVServerProto.DeleteRange build(io.proton.core.kv
                                                            .DeleteRange
                                                            deleteRange) {
        KVServerProto.DeleteRange.Builder builder = KVServerProto
                .DeleteRange.newBuilder();
        if (deleteRange.cf() != null) {
            builder.setCf(ByteString.copyFrom(deleteRange.cf()));
        }
        if (deleteRange.start() != null) {
            builder.setStart(ByteString.copyFrom(deleteRange.start()));
        }
        if (deleteRange.end() != null) {
            builder.setEnd(ByteString.copyFrom(deleteRange.end()));
        }
        return builder.build();
    }

    /**
     * A null cf, start or stop is left unset, while both inclusion flags and the direction are
     * always sent. The direction goes into the proto field named reserved, which ProtonKVService
     * reads back with getReserved.
     */
    private static KVServerProto.Scan build(byte[] cf, io.proton.core.kv
            .Scan scan) {
        KVServerProto.Scan.Builder builder = KVServerProto.Scan.newBuilder();
        if (cf != null) {
            builder.setCf(ByteString.copyFrom(cf));
        }
        if (scan.start() != null) {
            builder.setStart(ByteString.copyFrom(scan.start()));
        }
        builder.setIncludeStart(scan.includeStart());
        if (scan.stop() != null) {
            builder.setStop(ByteString.copyFrom(scan.stop()));
        }
        builder.setIncludeStop(scan.includeStop());
        builder.setReserved(scan.reversed());
        return builder.build();
    }

    /**
     * Throws IllegalArgumentException from Preconditions.checkArgument whenever the store has not
     * been initialized or has already been shut down.
     */
    private void checkState() {
        Preconditions.checkArgument(isRunning.get(),
                "KV store is not available");
    }
}
