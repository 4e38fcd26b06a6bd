package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.RpcCallback;
import io.proton.shaded.com.google.protobuf.RpcController;

/**
 * Stateless controller passed to every blocking call. Failures travel as ServiceException, never
 * through the controller, so one shared instance serves all calls.
 */
public final class ProtonRpcController implements RpcController {
    public static final ProtonRpcController DEFAULT = new ProtonRpcController();

    private ProtonRpcController() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean failed() {
        return false;
    }

    @Override
    public String errorText() {
        return null;
    }

    @Override
    public void startCancel() {
    }

    @Override
    public void setFailed(String reason) {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void notifyOnCancel(RpcCallback<Object> callback) {
    }
}
