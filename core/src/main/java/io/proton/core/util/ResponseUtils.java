/*
 * Builds RpcResponse objects for request handlers, and both variants echo the request id in the
 * header. The success variant sets code OK and carries the body. The error variant carries the
 * given code, message and debug flag.
 */
package io.proton.core.util;

import io.proton.core.error.DataCode;
import io.proton.core.ipc.RpcResponse;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.BaseProto.ResponseHeader;

public final class ResponseUtils {

    private ResponseUtils() {
    }

    public static RpcResponse createResponse(String requestId, Message body) {
        return new RpcResponse(ResponseHeader.newBuilder()
            .setRequestId(requestId)
            .setCode(DataCode.OK.code())
            .build(), body);
    }

    /**
     * An error answer, which has no body.
     */
    public static RpcResponse createResponse(String requestId, boolean debug, DataCode code, String message) {
        return new RpcResponse(ResponseHeader.newBuilder()
            .setRequestId(requestId)
            .setDebug(debug)
            .setCode(code.code())
            .setMessage(message)
            .build(), null);
    }
}
