/*
 * Holds the header and body of one request together. The class only stores the two and formats
 * them for logs.
 */
package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.BaseProto.RequestHeader;

/**
 * A request as it travels in one frame: its header and its body message.
 */
public class RpcRequest {
    private final RequestHeader header;
    private final Message body;

    public RpcRequest(RequestHeader header, Message body) {
        this.header = header;
        this.body = body;
    }

    public RequestHeader header() {
        return header;
    }

    public Message body() {
        return body;
    }

    @Override
    public String toString() {
        // Newlines in the header's text form are replaced so the request logs on one line. The
        // body shows only its class name, or null when it is absent.
        return "RpcRequest{header=" + header.toString().replace('\n', ' ')
            + ", body=" + (body == null ? null : body.getClass().getSimpleName()) + "}";
    }
}
