package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.BaseProto.ResponseHeader;

/**
 * An answer as it travels in one frame: its header and, on success, its body message.
 */
public class RpcResponse {
    private final ResponseHeader header;
    private final Message body;

    public RpcResponse(ResponseHeader header, Message body) {
        this.header = header;
        this.body = body;
    }

    public ResponseHeader header() {
        return header;
    }

    public Message body() {
        return body;
    }
}
