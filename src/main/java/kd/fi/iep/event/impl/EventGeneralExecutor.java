/*
 * Runs the configured operation once, synchronously, on a batch of source-bill IDs, taking the
 * operation code and entity from the context's operation info.
 */
package kd.fi.iep.event.impl;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.iep.event.AbstractEventExecutor;
import kd.fi.iep.event.EventExecuteContext;
import kd.fi.iep.event.EventOperInfo;

/**
 * 通用业务执行器。
 * <p>调用 {@code OperationServiceHelper.executeOperate(oper, bussiness, ids, option)} 单次同步，
 * 返回原生 {@link OperationResult}。</p>
 */
public class EventGeneralExecutor extends AbstractEventExecutor {

    public EventGeneralExecutor(EventExecuteContext ctx) {
        super(ctx);
    }

    @Override
    protected OperationResult invokeOperation(List<Long> batch, OperateOption option) {
        EventOperInfo operInfo = ctx.getOperInfo();
        // The batch is passed as an Object array of Long IDs, and the platform OperationResult
        // goes back to the base executor unchanged.
        return OperationServiceHelper.executeOperate(
                operInfo.getOper(),
                operInfo.getBussiness(),
                batch.toArray(),
                option);
    }
}
