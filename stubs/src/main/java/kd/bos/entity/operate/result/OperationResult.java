// Stand-in of the host platform: what an operation answers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The validators' errors and warnings and the errors the plug-ins added. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        infos.add(info);
    }
}
