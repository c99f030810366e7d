// Stand-in for the host's operation service: an operation the entity's metadata does not declare throws; by ids, a
// stored bill succeeds and a missing one fails with a message; by objects, each object succeeds under its pk.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs no operation logic: the host's operation service would execute the operation's validators
 * and plug-ins, but this stub only checks that the entity's metadata declares the key and that
 * each id loads, and it ignores the option argument.
 */
public class OperationServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(OperationServiceHelper.class);

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        MainEntityType type = declaring(operationKey, entity);
        List<Object> success = new ArrayList<>();
        List<IOperateInfo> errors = new ArrayList<>();
        for (Object id : ids) {
            if (BusinessDataServiceHelper.loadSingle(id, type) != null) {
                success.add(id);
            } else {
                errors.add(info(id, "单据不存在: " + id));
            }
        }
        return result(operationKey, entity, success, errors);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        declaring(operationKey, entity);
        List<Object> success = new ArrayList<>();
        for (DynamicObject obj : objects) {
            success.add(obj.getPkValue());
        }
        return result(operationKey, entity, success, new ArrayList<>());
    }

    private static MainEntityType declaring(String operationKey, String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entity)) {
            if (operationKey.equals(op.get("key"))) {
                return type;
            }
        }
        throw new KDException("操作不存在: " + entity + "." + operationKey);
    }

    private static OperationResult result(String operationKey, String entity, List<Object> success, List<IOperateInfo> errors) {
        LOGGER.info("执行操作 {}.{}: 成功 {}, 失败 {}", entity, operationKey, success, errors.size());
        return new OperationResult(success, errors, errors.isEmpty() ? "" : "操作失败 " + errors.size() + " 条");
    }

    private static IOperateInfo info(Object pk, String message) {
        return new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pk;
            }

            @Override
            public String getMessage() {
                return message;
            }
        };
    }
}
