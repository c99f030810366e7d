/*
 * Runs a background loop that, for each account, ranks schemas that have rows waiting in
 * t_iep_event_pending and hands batches of those rows to EventConsumerPool as
 * EventSchemaExecuteTask jobs. run waits on the signal queue, then doDispatchAllAccounts binds a
 * RequestContext per account and calls doDispatch. doDispatch repeats
 * selectAllPendingSchemasSorted, a per-schema distributed lock, fetchPendingRecords and a guarded
 * UPDATE from pending to processing. Only rows whose UPDATE changed a row are dispatched. The only
 * state shared across calls is the signal queue and the static cached dispatchLimit.
 */
package kd.fi.iep.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ThreadLocals;
import kd.fi.iep.constant.BillParamConst;

/**
 * 事件分发守护线程
 *
 * 定时扫描t_iep_event_pending表，对每个方案进行加锁分发。
 * 有加锁成功的方案立即进入下一轮循环继续分发，直到所有方案都加锁失败。
 *
 * 排序优先级（基于SQL聚合统计）：
 * 1. 入库时间最新的优先（主因子 max(fcreatetime)，权重0.6）
 * 2. 已等待时间长的优先（等待时间 = now - min(fcreatetime)，权重0.2）
 * 3. 累计单据数多的优先（pending记录数，权重0.2）
 *
 * 可调用 {@link #wakeup()} 主动唤醒，否则定期轮询兜底。
 *
 */
public class EventDispatchDaemon implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(EventDispatchDaemon.class);
    private static final DBRoute DB_ROUTE = DBRoute.of("fi");
    /**
     * The poll timeout is 300000 ms, or five minutes. It is the longest the loop sleeps when
     * wakeup is not called.
     */
    private static final long WAIT_TIMEOUT_MS = 300000;

    // 排序因子权重
    private static final double WEIGHT_FRESH = 0.6;
    /**
     * The three weights sum to 1.0 and each factor is normalized to 0..1, so every score falls
     * between 0 and 1.
     */
    private static final double WEIGHT_WAIT = 0.2;
    private static final double WEIGHT_COUNT = 0.2;


    // 参数默认值
    private static final int DEFAULT_DISPATCH_LIMIT = 1000;
    // 首次使用时读取并缓存，参数修改后需重启才生效
    private static volatile Integer dispatchLimit = null;

    // SQL常量
    private static final String SELECT_PENDING_STATS_SQL =
            "SELECT fschemaid, MIN(fcreatetime) AS earliest, MAX(fcreatetime) AS latest, "
                    + "COUNT(*) AS pendingCount FROM t_iep_event_pending WHERE fstatus = 'pending' GROUP BY fschemaid";

    /**
     * The query has no ORDER BY, so which rows fit under the merge limit depends on the order the
     * database returns them in.
     */
    private static final String SELECT_PENDING_SQL =
            "SELECT fid, fmatchedids_tag, fexecutorid, fentitynumber, foperation"
                    + " FROM t_iep_event_pending WHERE fschemaid = ? AND fstatus = 'pending'";

    /**
     * The fstatus = 'pending' guard lets a row be claimed once. A row already moved to processing
     * reports zero affected rows, and doDispatch drops it.
     */
    private static final String LOCK_PENDING_SQL =
            "UPDATE t_iep_event_pending SET fstatus = 'processing'"
                    + " WHERE fid = ? AND fstatus = 'pending'";

    // 信号量，下次循环由wakeup()主动唤醒，否则等待定期轮询时间（5分钟）
    private final LinkedBlockingQueue<Object> signal = new LinkedBlockingQueue<>(1);
    /**
     * Only the presence of this marker in signal matters. Its identity is never checked.
     */
    private static final Object WAKEUP = new Object();

    /**
     * 主动唤醒daemon进行下一轮分发
     */
    public void wakeup() {
        // The queue holds one element, so offer returns false without blocking when a marker is
        // already queued. Many wakeup calls before the next poll therefore yield just one early
        // round.
        signal.offer(WAKEUP);
    }

    @Override
    public void run() {
        LOGGER.info("EventDispatchDaemon: 启动");
        while (true) {
            try {
                // This returns at once and consumes the marker if wakeup queued one; otherwise it
                // returns null after the timeout. Either way a full pass follows, so the daemon
                // sweeps at least every five minutes.
                signal.poll(WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                doDispatchAllAccounts();
            } catch (InterruptedException e) {
                LOGGER.warn("EventDispatchDaemon: 被中断，退出");
                // This restores the interrupt flag that poll cleared before leaving the loop, so
                // whatever owns the thread can still see it.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure is logged and the loop goes back to waiting, so one bad pass
                // does not stop the daemon.
                LOGGER.error("EventDispatchDaemon: 异常", e);
            }
        }
    }

    // ==================== 按账套分发 ====================

    /**
     * 遍历所有账套，每个账套分发一次
     */
    private void doDispatchAllAccounts() {
        List<Account> accounts;
        try {
            accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            LOGGER.error("EventDispatchDaemon: 获取账套列表异常", e);
            // If the account list cannot be read, the whole pass is skipped until the next wakeup
            // or timeout.
            return;
        }
        // Shuffling changes which account is served first on each pass, so the same account is not
        // always first.
        Collections.shuffle(accounts);
        for (Account account : accounts) {
            try {
                // Each account gets a fresh RequestContext with its own account and tenant ids,
                // bound to this thread before doDispatch. doDispatch reads the account id from
                // that context to build lock keys.
                ThreadLifeCycleManager.start();
                RequestContext rc = RequestContext.create();
                rc.setAccountId(account.getAccountId());
                rc.setTenantId(account.getTenantId());
                RequestContextThreadBinder.bind(rc);
                doDispatch();
            } catch (Exception e) {
                LOGGER.error("EventDispatchDaemon: 账套处理异常, accountId=" + account.getAccountId(), e);
            } finally {
                // The context and thread locals are cleared even after a failure, so the next
                // account does not run under this account's ids.
                RequestContext.set(null);
                ThreadLocals.release();
            }
        }
    }

    /**
     * 执行一次分发（当前账套下）
     * 有加锁成功的方案时继续下一轮，所有方案都加锁失败时退出
     */
    private void doDispatch() {
        boolean hasDispatched;
        do {
            // The ranking is recomputed every round, so schemas that gained rows or were drained
            // since the last round are reordered.
            List<SchemaStats> sortedSchemas = selectAllPendingSchemasSorted();
            if (sortedSchemas.isEmpty()) {
                // When the account has no pending rows, dispatch for it ends here.
                break;
            }

            hasDispatched = false;
            String accountId = RequestContext.get().getAccountId();

            for (SchemaStats schema : sortedSchemas) {
                // 账套隔离锁：IEP_DISPATCH_{accountId}_{schemaId}，3秒超时防止锁等待
                String lockKey = "IEP_DISPATCH_" + accountId + "_" + schema.schemaId;
                try (DLock dlock = DLock.create(lockKey)) {
                    // A schema whose lock is held elsewhere is skipped this round. The outer loop
                    // can revisit it if another schema was dispatched.
                    if (!dlock.tryLock(3000)) {
                        continue;
                    }
                    // 加锁成功：逐条查询pending记录，累计单据数达到mergeLimit时停止
                    List<PendingRecord> records = fetchPendingRecords(schema.schemaId,
                            getDispatchLimit());
                    if (records.isEmpty()) {
                        // This list is empty when the schema had no rows left with status pending
                        // at the time of this query.
                        continue;
                    }

                    // 批量锁定pending记录：UPDATE pending→processing
                    List<Object[]> lockParams = new ArrayList<>(records.size());
                    for (PendingRecord r : records) {
                        lockParams.add(new Object[]{r.id});
                    }
                    // Each element of lockResults is the affected-row count for the parameter set
                    // at the same index, so it lines up with records. The filter below relies on
                    // that order.
                    int[] lockResults = DB.executeBatch(DB_ROUTE, LOCK_PENDING_SQL, lockParams);

                    // 过滤出成功锁定的记录（affected_rows > 0）
                    List<PendingRecord> lockedRecords = new ArrayList<>(records.size());
                    for (int i = 0; i < lockResults.length; i++) {
                        if (lockResults[i] > 0) {
                            lockedRecords.add(records.get(i));
                        }
                    }

                    if (lockedRecords.isEmpty()) {
                        // Every fetched row was claimed elsewhere between the select and the
                        // update, so there is nothing to send.
                        continue;
                    }
                    records = lockedRecords;

                    // 合并所有pending记录的matchedIds去重，一次性加载
                    Set<Long> mergedIdSet = new HashSet<>();
                    List<Long> pendingIds = new ArrayList<>(records.size());
                    long executorId = 0;
                    String entityNumber = "";
                    String operation = "";
                    for (PendingRecord r : records) {
                        // Ids shared by several pending rows are merged, so each bill is passed to
                        // the task only once. The HashSet does not keep the original order.
                        mergedIdSet.addAll(r.matchedIds);
                        pendingIds.add(r.id);
                        // The executor id comes from the first row with a non-zero value. The
                        // entity number and operation come together from the first row whose
                        // entity number is non-empty. Values on later rows are not used.
                        if (executorId == 0) {
                            executorId = r.executorId;
                        }
                        if (entityNumber.isEmpty()) {
                            entityNumber = r.entityNumber;
                            operation = r.operation;
                        }
                    }

                    // 创建线程池用RequestContext，从操作人上下文创建
                    RequestContext executorCtx = RequestContextCreator.createForThreadPool();
                    // When executorId is 0, the user and language from createForThreadPool are
                    // left unchanged.
                    if (executorId > 0) {
                        executorCtx.setUserId(String.valueOf(executorId));
                        // 从用户信息获取语言
                        EnabledLang userLang = InteServiceHelper.getUserLang(executorId);
                        if (userLang != null) {
                            executorCtx.setLang(Lang.valueOf(userLang.getNumber()));
                        }
                    }

                    List<Long> mergedIds = new ArrayList<>(mergedIdSet);
                    EventSchemaExecuteTask task = new EventSchemaExecuteTask(
                            schema.schemaId, mergedIds, pendingIds, entityNumber, operation);
                    // pendingIds travels with the task, so the rows now in processing can be
                    // identified from it. This class does not change their status again.
                    EventConsumerPool.submitConsume(task, executorCtx);
                    // One submit is enough to start another round once this pass over all schemas
                    // ends.
                    hasDispatched = true;
                }
            }
        } while (hasDispatched);
    }


    // ==================== DB查询 ====================

    /**
     * 查询待分发方案并按优先级排序（SQL聚合统计）
     */
    private List<SchemaStats> selectAllPendingSchemasSorted() {
        List<SchemaStats> schemas = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(
                EventDispatchDaemon.class.getName() + ".selectAllPendingSchemasSorted",
                DB_ROUTE, SELECT_PENDING_STATS_SQL, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                SchemaStats s = new SchemaStats();
                s.schemaId = row.getLong(0);
                s.earliest = row.getTimestamp(1);  // min(fcreatetime)
                s.latest = row.getTimestamp(2);     // max(fcreatetime)
                s.pendingCount = row.getInteger(3); // count(*)
                schemas.add(s);
            }
        }
        LOGGER.info("EventDispatchDaemon: 待分发方案数=" + schemas.size());

        if (schemas.size() <= 1) {
            return schemas; // 0或1个不需要排序
        }

        // 多因子排序：入库时间最新 + 已等待时间长 + 累计单据数多
        long now = System.currentTimeMillis();

        // 计算原始值数组
        long[] freshArr = new long[schemas.size()];
        long[] waitArr = new long[schemas.size()];
        long[] countArr = new long[schemas.size()];
        for (int i = 0; i < schemas.size(); i++) {
            // A null timestamp counts as 0. That makes the schema the least fresh, and gives it a
            // wait of 0.
            freshArr[i] = schemas.get(i).latest != null ? schemas.get(i).latest.getTime() : 0;
            waitArr[i] = schemas.get(i).earliest != null ? now - schemas.get(i).earliest.getTime() : 0;
            countArr[i] = schemas.get(i).pendingCount;
        }

        // 归一化
        long minFresh = min(freshArr), maxFresh = max(freshArr);
        long minWait = min(waitArr), maxWait = max(waitArr);
        long minCount = min(countArr), maxCount = max(countArr);

        for (int i = 0; i < schemas.size(); i++) {
            // For example, take two schemas. A has latest 10:00, earliest 9:00 and 5 rows; B has
            // latest 9:30, earliest 8:00 and 50 rows. A normalizes to fresh 1, wait 0, count 0,
            // for a score of 0.6. B normalizes to fresh 0, wait 1, count 1, for a score of 0.4. A
            // ranks first.
            double normFresh = normalize(freshArr[i], minFresh, maxFresh);
            double normWait = normalize(waitArr[i], minWait, maxWait);
            double normCount = normalize(countArr[i], minCount, maxCount);
            schemas.get(i).score = WEIGHT_FRESH * normFresh + WEIGHT_WAIT * normWait +
                    WEIGHT_COUNT * normCount;
        }

        // 降序排列（分数高的优先）
        schemas.sort((a, b) -> Double.compare(b.score, a.score));
        return schemas;
    }

    /**
     * 逐条查询pending记录，累计单据数达到mergeLimit时停止（单条记录不做拆分）
     */
    private List<PendingRecord> fetchPendingRecords(long schemaId, int mergeLimit) {
        List<PendingRecord> records = new ArrayList<>();
        int totalBillCount = 0;
        try (DataSet ds = DB.queryDataSet(
                EventDispatchDaemon.class.getName() + ".fetchPendingRecords",
                DB_ROUTE, SELECT_PENDING_SQL, new Object[]{schemaId})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                PendingRecord r = new PendingRecord();
                r.id = row.getLong(0);
                String matchedIdsJson = row.getString(1);
                // The column holds a JSON array of ids. A null parse result is replaced with an
                // empty list so the size checks below never see null.
                r.matchedIds = JSON.parseObject(matchedIdsJson,
                        new TypeReference<List<Long>>() {});
                if (r.matchedIds == null) {
                    r.matchedIds = new ArrayList<>();
                }
                r.executorId = row.getLong(2); // fexecutorid
                r.entityNumber = row.getString(3); // fentitynumber
                r.operation = row.getString(4); // foperation

                // 累计不超过mergeLimit时才继续（至少拿到1条）
                if (totalBillCount + r.matchedIds.size() > mergeLimit && !records.isEmpty()) {
                    break;
                }
                records.add(r);
                totalBillCount += r.matchedIds.size();
                // 达到限制，停止拉取后续记录
                if (totalBillCount >= mergeLimit) {
                    break;
                }
            }
        }
        LOGGER.info("EventDispatchDaemon: fetchPendingRecords schemaId=" + schemaId
                + ", 数量=" + records.size() + ", 单据总数=" + totalBillCount);
        return records;
    }

    // ==================== 工具方法 ====================

    private static double normalize(long value, long min, long max) {
        // When all values are equal, every schema gets 1.0 for that factor. The factor then adds
        // the same weight to each score and does not change the order.
        if (max == min) {
            return 1.0;
        }
        // For example, a value of 5 with min 0 and max 10 gives 0.5.
        return (double) (value - min) / (max - min);
    }

    /**
     * The array must be non-empty, because arr[0] is read first. The only caller passes arrays
     * sized to at least two schemas.
     */
    private static long min(long[] arr) {
        long m = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] < m) {
                m = arr[i];
            }
        }
        return m;
    }

    /**
     * This has the same non-empty precondition as min.
     */
    private static long max(long[] arr) {
        long m = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] > m) {
                m = arr[i];
            }
        }
        return m;
    }

    // ==================== 内部类 ====================

    private static class SchemaStats {
        /**
         * These are the aggregates of one schema's pending rows. score is set only when there are
         * two or more schemas; otherwise it stays 0.
         */
        long schemaId;
        Timestamp earliest;
        Timestamp latest;
        int pendingCount;
        double score;
    }

    private static class PendingRecord {
        /**
         * This is one row read from t_iep_event_pending. After fetchPendingRecords, matchedIds is
         * never null.
         */
        long id;
        List<Long> matchedIds;
        long executorId;
        String entityNumber;
        String operation;
    }

    private static int getDispatchLimit() {
        // The value is read once and cached in the static field. A configured value is clamped to
        // 1000..10000, so 500 becomes 1000 and 20000 becomes 10000. A missing value gives 1000.
        if (dispatchLimit == null) {
            Integer param = FiBillParamUtil.getIntegerValue(
                    BillParamConst.FI_CLOUD_ID, BillParamConst.IEP_APP_ID,
                    "fi.iep.event.dispatch.mergeLimit", null);
            dispatchLimit = param != null ? Math.max(DEFAULT_DISPATCH_LIMIT, Math.min(param, 10000)) : DEFAULT_DISPATCH_LIMIT;
        }
        return dispatchLimit;
    }

}
