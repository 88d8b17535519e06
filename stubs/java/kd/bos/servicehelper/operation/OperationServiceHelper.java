// Stand-in for the host platform (kd.bos): runs an operation on stored bills and records it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return Host.runOperation(opKey, entity, pks, option);
    }
}
