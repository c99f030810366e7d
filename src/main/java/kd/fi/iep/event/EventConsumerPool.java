/*
 * Hands scheme execution tasks to the shared ThreadService pool under the IEP_EVENT_CONSUME task
 * type, carrying the caller's RequestContext.
 */
package kd.fi.iep.event;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 事件消费者线程池管理（全局共享线程池）
 * <p>
 * 负责方案执行任务的异步调度，使用 ThreadService 的 IEP_EVENT_CONSUME 任务类型。
 */
public class EventConsumerPool {

    private static final Log LOGGER = LogFactory.getLog(EventConsumerPool.class);

     /**
      * Private constructor; the class is used only through its static method.
      */
     private EventConsumerPool() {
    }

    /**
     * 提交方案执行任务
     *
     * @param task    执行任务
     * @param context 请求上下文
     */
    public  static void submitConsume(Runnable task, RequestContext context) {
        try {
            ThreadService.execute(task, TaskType.IEP_EVENT_CONSUME, context);
        } catch (Exception e) {
            // A submit failure is logged and swallowed, so the caller never sees it and the task
            // is not retried here.
            LOGGER.warn("提交方案执行任务异常（数据在 pending 表中不丢失）", e);
        }
    }

}
