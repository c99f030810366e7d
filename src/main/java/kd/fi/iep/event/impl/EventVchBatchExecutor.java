/*
 * Executes an operation on a batch of source-bill IDs, with a special path for voucher generation:
 * for buildvoucher it wraps each ID in an ai_vchtemplate object and runs buildvoucher on that
 * entity instead of on the source entity.
 */
package kd.fi.iep.event.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.iep.event.AbstractEventExecutor;
import kd.fi.iep.event.EventExecuteContext;
import kd.fi.iep.event.EventOperInfo;

/**
 * 凭证模板类批量执行器（buildvoucher）。
 * <p>当 oper 为 {@code buildvoucher} 时，构建 {@code ai_vchtemplate} 元数据对象数组后
 * 以单次同步方式调用 {@code OperationServiceHelper.executeOperate}。</p>
 */
public class EventVchBatchExecutor extends AbstractEventExecutor {

    public EventVchBatchExecutor(EventExecuteContext ctx) {
        super(ctx);
    }

    @Override
    protected OperationResult invokeOperation(List<Long> batch, OperateOption option) {
        EventOperInfo operInfo = ctx.getOperInfo();
        // Any other operation code falls through to the same call the general executor makes.
        if ("buildvoucher".equals(operInfo.getOper())) {
            DynamicObject[] metaObjs = buildGenVoucherMetaObj(
                    operInfo.getBussiness(), batch, operInfo.getSchemaId());
            return OperationServiceHelper.executeOperate(
                    "buildvoucher", "ai_vchtemplate", metaObjs, option);
        }

        // 其他操作按通用方式执行
        return OperationServiceHelper.executeOperate(
                operInfo.getOper(),
                operInfo.getBussiness(),
                batch.toArray(),
                option);
    }

    /**
     * 构建生成凭证需要的元数据动态对象数组。
     * <p>逐 ID 构建 {@code ai_vchtemplate}
     * 动态对象，写入 {@code fsourcebill / id / fxml} 三个字段。</p>
     *
     * @param srcEntity 源单据实体标识
     * @param ids       业务单据ID集合
     * @param actionId  方案ID（写入 fxml）
     * @return DynamicObject数组
     */
    private DynamicObject[] buildGenVoucherMetaObj(String srcEntity, List<Long> ids, long actionId) {
        // One template object per ID, in batch order; an empty batch yields an empty array.
        List<DynamicObject> list = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
            dy.set("fsourcebill", srcEntity);
            dy.set("id", id);
            // The schema ID is stored as its decimal text, so schema 42 gives fxml "42";
            // fsourcebill holds the source entity number and id holds the bill ID.
            dy.set("fxml", String.valueOf(actionId));
            list.add(dy);
        }
        return list.toArray(new DynamicObject[0]);
    }
}
