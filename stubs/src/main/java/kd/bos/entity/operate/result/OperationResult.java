// Stand-in for the host's operation result: the pks that succeeded, the per-bill error messages and a message.
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds;
    private final List<IOperateInfo> errorInfos;
    private final String message;

    public OperationResult(List<Object> successPkIds, List<IOperateInfo> errorInfos, String message) {
        this.successPkIds = successPkIds;
        this.errorInfos = errorInfos;
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    public String getMessage() {
        return message;
    }
}
