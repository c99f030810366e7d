package kd.fi.iep.event;

/**
 * 事件执行器接口
 * <p>
 * 定义事件平台执行器的统一入口，不同类型的执行器
 * 通过实现此接口来执行操作。
 */
public interface IEventExecutor {

    /**
     * 执行
     *
     * @return 执行结果
     */
    ExecuteResult execute();

}
