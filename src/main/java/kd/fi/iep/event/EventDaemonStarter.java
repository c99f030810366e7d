/*
 * At application start, and only when the prop.fi.iep.event.daemon.enable setting is true, resets
 * stuck event rows and launches the match and dispatch daemons. start first runs repairStaleData
 * synchronously across every account, then creates the dispatch daemon, links it into the match
 * daemon and hands both to ThreadPools.executeOnce. The daemon references are kept in static
 * fields; both stay null when the feature is off. If the repair reported any change, wakeup is
 * called on both daemons right after they are submitted.
 */
package kd.fi.iep.event;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;

/**
 * 事件触发守护线程启动器（AppStarter）
 * <p>
 * 在应用启动时启动两个守护线程：
 * <ol>
 *   <li>{@link EventMatchDaemon} — 匹配线程，从 raw 拉取数据入库 pending</li>
 *   <li>{@link EventDispatchDaemon} — 调度线程，从 pending 取数据分发到消费线程池</li>
 * </ol>
 * <p>
 * <b>启动流程：</b>
 * <ol>
 *   <li>启动时同步执行一次 {@link #repairStaleData()}，将超过 24 小时仍为 processing 状态的数据重置为 pending</li>
 *   <li>启动匹配守护线程（需先完成修复）</li>
 *   <li>启动调度守护线程</li>
 * </ol>
 * <p>
 * <b>配置说明：</b>
 * <ul>
 *   <li>事件触发方案功能通过 MC 参数 {@code prop.fi.iep.event.daemon.enable} 控制，默认关闭</li>
 *   <li>仅当 MC 参数开启后才启动守护线程</li>
 * </ul>
 */
public class EventDaemonStarter implements AppStarter {

    private static final Log LOGGER = LogFactory.getLog(EventDaemonStarter.class);

    /**
     * 财务云租户库数据源
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("fi");

    /**
     * 修复超过 24 小时仍为 processing 状态的原始事件表数据 SQL
     */
    private static final String REPAIR_RAW_SQL =
            "UPDATE t_iep_event_raw SET fstatus = 'pending' WHERE fstatus = 'processing' AND fcreatetime < ?";

    /**
     * 修复超过 24 小时仍为 processing 状态的待处理队列数据 SQL
     */
    private static final String REPAIR_PENDING_SQL =
            "UPDATE t_iep_event_pending SET fstatus = 'pending' WHERE fstatus = 'processing' AND fcreatetime < ?";

    /**
     * 24 小时的毫秒数
     */
    private static final long STALE_THRESHOLD_MS = 24 * 60 * 60 * 1000L;

    /**
     * MC 参数键：事件触发方案是否开启
     */
    private static final String MC_KEY_EVENT_DAEMON_ENABLED = "prop.fi.iep.event.daemon.enable";

    /**
     * 匹配守护线程引用
     */
    private static EventMatchDaemon matchDaemon;

    /**
     * 调度守护线程引用
     */
    private static EventDispatchDaemon dispatchDaemon;

    /**
     * 应用启动入口
     * <p>
     * 仅当 MC 参数 {@code prop.fi.iep.event.daemon.enable} 为 true 时才启动守护线程，默认关闭。
     */
    @Override
    public void start() {
        // 检查 MC 参数开关
        if (!ConfigurationUtil.getBoolean(MC_KEY_EVENT_DAEMON_ENABLED, false)) {
            // The default is false, so a missing setting also skips startup and leaves both daemon
            // references null.
            LOGGER.info("EventDaemonStarter: 事件触发方案功能未开启，跳过守护线程启动");
            return;
        }
        LOGGER.info("EventDaemonStarter: 开始启动事件触发方案守护线程");

        // 第一步：同步执行数据修复，将超过 24 小时仍为 processing 状态的数据重置为 pending
        boolean hasStaleData = repairStaleData();

        // 第二步：创建调度守护线程
        dispatchDaemon = new EventDispatchDaemon();

        // 第三步：创建匹配守护线程
        matchDaemon = new EventMatchDaemon();
        // The dispatch daemon has to exist before the match daemon can be linked to it, which is
        // why it is created first.
        matchDaemon.setDispatchDaemon(dispatchDaemon);

        // Both daemons are submitted only after repairStaleData has returned, so they never see
        // the rows while the reset is still running.
        ThreadPools.executeOnce("IEP-EventMatchDaemon", matchDaemon);
        ThreadPools.executeOnce("IEP-EventDispatchDaemon", dispatchDaemon);

        // 有修复数据时，立即唤醒守护线程，加速处理
        if (hasStaleData) {
            // wakeup is skipped when nothing was reset, and also when the account list could not
            // be read, since repairStaleData then returns false.
            matchDaemon.wakeup();
            dispatchDaemon.wakeup();
        }

        LOGGER.info("EventDaemonStarter: 守护线程启动完成");
    }

    /**
     * 获取匹配守护线程引用
     *
     * @return EventMatchDaemon 实例，未启动时为 null
     */
    public static EventMatchDaemon getMatchDaemon() {
        // Returns null until start has run with the feature on, so callers need to handle null.
        return matchDaemon;
    }

    /**
     * 修复超过 24 小时仍为 processing 状态的数据
     * <p>
     * 遍历所有租户，将以下两张表中超过 24 小时仍为 processing 状态的数据
     * 重置为 pending，使其重新进入正常的调度处理流程：
     * <ul>
     *   <li>t_iep_event_raw：原始事件表</li>
     *   <li>t_iep_event_pending：待处理队列</li>
     * </ul>
     *
     * @return true 表示有 stale 数据被修复，需要唤醒守护线程加速处理；false 表示无 stale 数据
     */
    private boolean repairStaleData() {
        // Becomes true if either update reports true for any account.
        boolean hasStale = false;
        List<Account> accounts;
        try {
            // If the account list cannot be read, the whole repair is skipped and start still goes
            // on to launch the daemons.
            accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            LOGGER.error("EventDaemonStarter: 获取账套列表异常", e);
            return false;
        }
        // 随机顺序遍历账套
        Collections.shuffle(accounts);
        // 计算 24 小时前的时间点
        Date threshold = new Date(System.currentTimeMillis() - STALE_THRESHOLD_MS);

        // Accounts are visited in the shuffled order and handled independently; an exception in
        // one is logged and the loop moves on.
        for (Account account : accounts) {
            // 切换到当前账套的请求上下文
            try {
            	// A thread lifecycle is started for each account and paired with the release in
            	// the finally block.
            	ThreadLifeCycleManager.start();
            	
                // 每次需要重置 RequestContext
                RequestContext context = RequestContext.create();
                context.setAccountId(account.getAccountId());
                context.setTenantId(account.getTenantId());
                // A fresh context holding this account's account and tenant IDs is bound to the
                // current thread, so the DB calls on DB_ROUTE below run for that account.
                RequestContextThreadBinder.bind(context);

                // 修复超过24小时仍为 processing 的 raw 数据
                boolean rawRepaired = DB.execute(DB_ROUTE, REPAIR_RAW_SQL, new Object[]{threshold});
                // The boolean returned by DB.execute is taken to mean the reset happened; it is
                // logged and sets the wakeup flag.
                if (rawRepaired) {
                    LOGGER.info("EventDaemonStarter: 修复 raw processing 滞留数据, accountId=" + account.getAccountId());
                    hasStale = true;
                }

                // 修复超过24小时仍为 processing 的 pending 数据
                boolean pendingRepaired =DB.execute(DB_ROUTE, REPAIR_PENDING_SQL, new Object[]{threshold});
                if (pendingRepaired) {
                    LOGGER.info("EventDaemonStarter: 修复 pending processing 滞留数据, accountId=" + account.getAccountId());
                    hasStale = true;
                }
            } catch (Exception e) {
                LOGGER.error("EventDaemonStarter: 修复滞留数据异常, accountId=" + account.getAccountId(), e);
            } finally {
				// Clearing the context and thread locals in finally keeps one account's context
				// from carrying into the next iteration or into the rest of start.
				RequestContext.set(null);
				ThreadLocals.release();
			}
        }
        return hasStale;
    }

}
