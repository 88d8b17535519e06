// Replacement for the maker's treasury library (kd.tmc.fbp): running bill operations, delegating to the host's OperationServiceHelper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, ids, option == null ? OperateOption.create() : option);
    }

    /**
     * Runs the operation; with throwOnFail a failed result raises a TmcBizException carrying its
     * message.
     */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option, boolean throwOnFail) {
        OperationResult result = execOperate(operateKey, entityName, ids, option);
        if (throwOnFail && result != null && !result.isSuccess()) {
            throw new TmcBizException(TmcErrorCode.COMMON, result.getMessage());
        }
        return result;
    }
}
