/*
 * Runs as a background loop that turns pending raw events into pending dispatch records. Each pass
 * starts when a signal arrives or after a five-minute timeout, walks every account in shuffled
 * order, binds a request context for that account, and handles each distinct entity-number and
 * operation pair that still has pending raw rows. For each pair it takes a distributed lock, reads
 * a batch of raw rows capped by the merge limit, and claims them by moving them from pending to
 * processing. It then asks EventDataMatcher for matching schemes and source ids, writes pending
 * rows and done marks in one new transaction, and wakes the dispatch daemon. The only state shared
 * between calls is the signal queue and the cached merge limit.
 */
package kd.fi.iep.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ThreadLocals;
import kd.fi.iep.constant.BillParamConst;

/**
 * 事件匹配守护线程
 * <p>
 * 负责：
 * 1. 扫描 t_iep_event_raw 表中 pending 状态的原始事件
 * 2. 按 entityNumber+operation 匹配方案条件
 * 3. 匹配到则写入 t_iep_event_pending 表并标记 raw 为 done
 * <p>
 * 每次匹配最多合并一批单据（默认 10000 条），
 * 未处理完的积压事件在下一轮继续处理。
 * 上限可通过参数 fi.iep.event.match.mergeLimit 配置（最小 10000，最大 100000）。
 */
public class EventMatchDaemon implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(EventMatchDaemon.class);
    /**
     * Every query and update in this class runs on this route, so the raw and pending tables are
     * read and written through it.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("fi");

    /** 单批匹配默认单据数上限 */
    private static final int DEFAULT_MERGE_LIMIT = 10000;
    /**
     * Starts null and is filled by the first getMergeLimit call, then kept; volatile so other
     * threads see the filled value.
     */
    private static volatile Integer mergeLimit = null;

    /** 信号等待超时（毫秒），长超时作为兜底轮询 */
    private static final long WAIT_TIMEOUT_MS = 5 * 60 * 1000L;

    // ======================== SQL ========================

    /** SQL：查询有 pending 原始事件的单据-操作类型 */
    private static final String SELECT_RAW_TYPES_SQL =
            "SELECT DISTINCT fentitynumber, foperation FROM t_iep_event_raw WHERE fstatus = 'pending'";
    /**
     * Rows come oldest first, so when a batch is cut at the merge limit the earliest pending
     * events are handled before newer ones.
     */
    private static final String SELECT_RAW_SQL =
            "SELECT fid, fentitynumber, foperation, fsrcids_tag FROM t_iep_event_raw"
            + " WHERE fentitynumber = ? AND foperation = ? AND fstatus = 'pending'"
            + " ORDER BY fcreatetime ASC";
    /** SQL：标记 raw 为 processing（占位，防并发实例重复处理） */
    private static final String LOCK_RAW_SQL =
            "UPDATE t_iep_event_raw SET fstatus = 'processing' WHERE fid = ? AND fstatus = 'pending'";
    /** SQL：占位的 raw 退回 pending（匹配或写入异常时） */
    private static final String UNLOCK_RAW_SQL =
            "UPDATE t_iep_event_raw SET fstatus = 'pending' WHERE fid = ? AND fstatus = 'processing'";
    /** SQL：标记 raw 为 done */
    private static final String DONE_RAW_SQL =
            "UPDATE t_iep_event_raw SET fstatus = 'done' WHERE fid = ?";
    /** SQL：写入 pending 事件表 */
    private static final String INSERT_PENDING_SQL =
            "INSERT INTO t_iep_event_pending"
            + " (fid, fschemaid, fbussiness, foper, fmatchedids_tag, "
            + " fexecutorid, fstatus, fcreatetime, fentitynumber, foperation)"
            + " VALUES (?, ?, ?, ?, ?, ?, 'pending', ?, ?, ?)";

    // ======================== 状态 ========================

    private final LinkedBlockingQueue<Object> signal = new LinkedBlockingQueue<>(1);
    /**
     * Marker offered to the capacity-one queue; because the queue holds at most one item, many
     * wakeup calls before the loop polls collapse into a single pass.
     */
    private static final Object WAKEUP = new Object();
    /**
     * May stay null, in which case matched batches are still written but no dispatch wakeup is
     * sent.
     */
    private volatile EventDispatchDaemon dispatchDaemon;

    public void setDispatchDaemon(EventDispatchDaemon dispatchDaemon) {
        this.dispatchDaemon = dispatchDaemon;
    }

    /** 外部唤醒匹配 */
    public void wakeup() {
        // offer never blocks: if a wakeup is already queued this one is dropped, which is enough
        // because one pass handles everything still pending.
        signal.offer(WAKEUP);
    }

    // ======================== 主循环 ========================

    @Override
    public void run() {
        LOGGER.info("EventMatchDaemon: 启动");
        while (true) {
            try {
                // The poll result is ignored, so a full pass runs whether a signal arrived or the
                // timeout elapsed; polling also takes the queued marker, so the next wait starts
                // empty.
                signal.poll(WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                doMatchAllAccounts();
            } catch (InterruptedException e) {
                LOGGER.warn("EventMatchDaemon: 被中断，退出");
                // Restores the interrupt flag before leaving the loop so the thread that owns this
                // runnable can see why run returned.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOGGER.error("EventMatchDaemon: 异常", e);
            }
        }
    }

    /**
     * 遍历所有账套处理匹配
     */
    private void doMatchAllAccounts() {
        List<Account> accounts;
        try {
            // If the account list cannot be read, the whole pass is skipped and tried again on the
            // next signal or timeout.
            accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            LOGGER.error("EventMatchDaemon: 获取账套列表异常", e);
            return;
        }

        // Random order keeps any one account from always being handled first, and makes it less
        // likely that concurrent instances start on the same account; the returned list is
        // reordered in place.
        Collections.shuffle(accounts);
        for (Account account : accounts) {
            try {
                // Each account gets its own thread lifecycle and request context so the DB calls
                // below run against that account; matchByEventType reads the account id back from
                // this context.
                ThreadLifeCycleManager.start();
                RequestContext context = RequestContext.create();
                context.setAccountId(account.getAccountId());
                context.setTenantId(account.getTenantId());
                RequestContextThreadBinder.bind(context);

                doMatch();
            } catch (Exception e) {
                LOGGER.error("EventMatchDaemon: 账套处理异常, accountId=" + account.getAccountId(), e);
            } finally {
                // Cleared in finally so the next account, or the idle wait, never runs with a
                // stale context, even after an exception.
                RequestContext.set(null);
                ThreadLocals.release();
            }
        }
    }

    /**
     * 获取当前账套的所有单据-操作类型，逐类处理。
     * 每类交给 {@link #matchByEventType} 处理（其内部通过 DLock 加锁）。
     */
    private void doMatch() {
        List<String[]> eventTypes = fetchPendingEventTypes();
        if (eventTypes.isEmpty()) {
            LOGGER.info("EventMatchDaemon: 无待处理事件类型，跳过");
            return;
        }

        LOGGER.info("EventMatchDaemon: 待处理事件类型数=" + eventTypes.size());
        for (String[] eventType : eventTypes) {
            String entityNumber = eventType[0];
            String operation = eventType[1];
            LOGGER.info("EventMatchDaemon: 开始匹配 entityNumber=" + entityNumber + ", operation=" + operation);
            // Pairs run one after another; an exception here propagates to doMatchAllAccounts and
            // ends the remaining pairs for this account in this pass.
            matchByEventType(entityNumber, operation);
        }
    }

    /**
     * 对同一 entityNumber+operation 的 raw 事件循环处理：拉取一批 → 乐观锁占位 → 匹配 → 写事务 → 标记 done → 通知，
     * 直到拉取结果为空。
     * <p>
     * 多实例并行时靠 UPDATE ... WHERE fstatus='pending' 的乐观锁来去重。
     * UPDATE 返回 0 的行说明已被其他实例占位，跳过不处理。
     */
    private void matchByEventType(String entityNumber, String operation) {
        String accountId = RequestContext.get().getAccountId();
        // The account id in the key means the same pair in different accounts never blocks, while
        // instances working on the same account and pair take turns. For example, account 1001,
        // entity ap_bill and operation submit give IEP_MATCH_1001_ap_bill_submit.
        String lockKey = "IEP_MATCH_" + accountId + "_" + entityNumber + "_" + operation;

        // Works batch by batch until a fetch returns no pending rows; the lock is created and
        // released on every iteration, so other instances can take turns between batches.
        while (true) {
            List<RawRecord> claimed = null;
            try (DLock dlock = DLock.create(lockKey)) {
                // Waits up to five seconds for the lock; if another holder keeps it, the loop
                // simply tries again.
                if (!dlock.tryLock(5000L)) {
                    continue;
                }

                List<RawRecord> records = fetchRawRecords(entityNumber, operation, getMergeLimit());
                if (records.isEmpty()) {
                    LOGGER.info("EventMatchDaemon: fetchRawRecords为空，结束匹配 entityNumber=" + entityNumber + ", operation=" + operation);
                    break;
                }
                LOGGER.info("EventMatchDaemon: fetchRawRecords数量=" + records.size() + ", entityNumber=" + entityNumber);

                // ===== 乐观锁：批量 UPDATE ... WHERE fstatus='pending' → processing =====
                List<Object[]> lockParams = new ArrayList<>(records.size());
                for (RawRecord r : records) {
                    lockParams.add(new Object[]{r.id});
                }
                // Results come back in the same order as lockParams, so index i maps to
                // records.get(i); a row that another instance already moved out of pending updates
                // zero rows and is dropped.
                int[] lockResults = DB.executeBatch(DB_ROUTE, LOCK_RAW_SQL, lockParams);
                // 只保留成功占位的记录（affectedRows > 0），过滤被其他实例抢走的
                List<RawRecord> lockedRecords = new ArrayList<>(records.size());
                for (int i = 0; i < lockResults.length; i++) {
                    if (lockResults[i] > 0) {
                        lockedRecords.add(records.get(i));
                    }
                }
                if (lockedRecords.isEmpty()) {
                    LOGGER.info("EventMatchDaemon: 乐观锁占位全部失败，跳过本轮");
                    // Every row was claimed elsewhere; the next iteration refetches, and those
                    // rows are no longer pending, so they are not read again.
                    continue;
                }
                records = lockedRecords;
                claimed = records;

                List<Long> allSrcIds = new ArrayList<>();
                for (RawRecord r : records) {
                    // Source ids from all claimed rows are merged into one list so matching runs
                    // once per batch; duplicates across rows are kept.
                    allSrcIds.addAll(r.srcIds);
                }

                List<Long> schemaIds = EventDataMatcher.findMatchingSchemaIds(entityNumber, operation);
                if (schemaIds.isEmpty()) {
                    // No scheme listens to this pair, so the claimed rows are closed as done
                    // without writing anything.
                    markRawDone(records);
                    continue;
                }

                List<EventOperInfo> firstOperEntries = EventDataMatcher.loadFirstOperEntry(schemaIds);
                if (firstOperEntries.isEmpty()) {
                    markRawDone(records);
                    continue;
                }

                // Maps each scheme id to the source ids that met that scheme's conditions; an
                // empty map means nothing matched, and the rows are simply closed.
                Map<Long, List<Long>> matchResult = EventDataMatcher.matchData(firstOperEntries, entityNumber, allSrcIds);
                if (matchResult.isEmpty()) {
                    markRawDone(records);
                    continue;
                }

                // 写事务：原子执行 pending 表写入和 raw done 标记（TXHandle 自动管理事务生命周期）
                writePendingAndDoneRaw(records, matchResult, firstOperEntries, entityNumber, operation);

                // Wakes dispatch only after writePendingAndDoneRaw returns, so the new pending
                // rows have already been written.
                if (dispatchDaemon != null) {
                    dispatchDaemon.wakeup();
                }
            } catch (RuntimeException e) {
                // 匹配或写入异常：已占位的 raw 退回 pending，异常继续上抛结束本账套本轮，下一轮重新匹配
                if (claimed != null) {
                    markRawPending(claimed);
                }
                throw e;
            }
        }
    }

    // ======================== 批量写入 pending 表 + 标记 raw done ========================

    /**
     * 在新事务中批量写入 pending 表，并标记对应 raw 为 done。
     * 使用 TXHandle 自动管理事务生命周期，执行异常时标记回滚、记录日志并上抛。
     * 调用前需查好 firstOperEntries。
     */
    private void writePendingAndDoneRaw(List<RawRecord> records,
                                        Map<Long, List<Long>> matchResult,
                                        List<EventOperInfo> firstOperEntries,
                                        String entityNumber, String operation) {
        // One timestamp shared by every pending row written for this batch.
        Date now = new Date();
        List<Object[]> pendingParams = new ArrayList<>(matchResult.size());
        for (Map.Entry<Long, List<Long>> entry : matchResult.entrySet()) {
            long schemaId = entry.getKey();
            List<Long> matchedIds = entry.getValue();

            // Defaults used when no first-operation entry has this scheme id; a null creator id
            // also becomes 0.
            long executorId = 0L;
            String bussiness = "";
            String oper = "";
            for (EventOperInfo info : firstOperEntries) {
                // The first entry with this scheme id wins; the scan is linear, so cost grows with
                // schemes times entries.
                if (info.getSchemaId().equals(schemaId)) {
                    executorId = info.getCreatorId() != null ? info.getCreatorId() : 0L;
                    bussiness = info.getBussiness();
                    oper = info.getOper();
                    break;
                }
            }

            // One id per scheme is drawn from the table's id generator before the transaction
            // starts, so a rollback leaves those ids unused.
            long[] ids = DBServiceHelper.genLongIds("t_iep_event_pending", 1);
            // The matched ids are stored as a JSON array such as [101,102,105], the same form
            // fetchRawRecords parses from fsrcids_tag.
            String matchedIdsJson = JSON.toJSONString(matchedIds);
            pendingParams.add(new Object[]{
                    ids[0], schemaId, bussiness, oper,
                    matchedIdsJson, executorId, now, entityNumber, operation
            });
        }

        List<Object[]> doneParams = new ArrayList<>(records.size());
        for (RawRecord r : records) {
            doneParams.add(new Object[]{r.id});
        }

        // requiresNew runs both batches in a fresh transaction, so the pending inserts and done
        // marks commit or roll back together, apart from any outer transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (!pendingParams.isEmpty()) {
                    DB.executeBatch(DB_ROUTE, INSERT_PENDING_SQL, pendingParams);
                }
                DB.executeBatch(DB_ROUTE, DONE_RAW_SQL, doneParams);
            } catch (Exception e) {
                // After markRollback, closing the handle undoes both batches; the exception is
                // logged and rethrown, so matchByEventType returns the claimed rows to pending.
                txHandle.markRollback();
                LOGGER.error("EventMatchDaemon: 写 pending + 标记 raw done 事务异常", e);
                throw e;
            }
        }
    }

    /** 批量标记 raw 为 done（无 pending 写入时使用） */
    private void markRawDone(List<RawRecord> records) {
        List<Object[]> doneParams = new ArrayList<>(records.size());
        for (RawRecord r : records) {
            doneParams.add(new Object[]{r.id});
        }
        // Runs without an explicit transaction because there is no pending insert that must stay
        // atomic with it.
        DB.executeBatch(DB_ROUTE, DONE_RAW_SQL, doneParams);
    }

    /** 批量将占位的 raw 退回 pending */
    private void markRawPending(List<RawRecord> records) {
        List<Object[]> params = new ArrayList<>(records.size());
        for (RawRecord r : records) {
            params.add(new Object[]{r.id});
        }
        DB.executeBatch(DB_ROUTE, UNLOCK_RAW_SQL, params);
    }

    // ======================== 查询 ========================

    /** 获取当前账套内所有有 pending 原始事件的单据类型列表 */
    private List<String[]> fetchPendingEventTypes() {
        List<String[]> types = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(EventMatchDaemon.class.getName() + ".fetchPendingEventTypes", DB_ROUTE,
                SELECT_RAW_TYPES_SQL, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Column 0 is the entity number and column 1 the operation; doMatch reads them by
                // these positions.
                types.add(new String[]{row.getString(0), row.getString(1)});
            }
        }
        return types;
    }

    /**
     * 按 entityNumber + operation 拉取一批 pending 原始事件（含全量 srcIds），
     * 最多合并到 mergeLimit 条单据为止。
     */
    private List<RawRecord> fetchRawRecords(String entityNumber, String operation, int mergeLimit) {
        List<RawRecord> records = new ArrayList<>();
        int totalBillCount = 0;
        try (DataSet ds = DB.queryDataSet(EventMatchDaemon.class.getName() + ".fetchRawRecords", DB_ROUTE,
                SELECT_RAW_SQL, new Object[]{entityNumber, operation})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                RawRecord r = new RawRecord();
                r.id = row.getLong(0);
                r.entityNumber = row.getString(1);
                r.operation = row.getString(2);
                String srcIdsJson = row.getString(3);
                // fsrcids_tag holds a JSON array of source bill ids; a parse that yields null is
                // replaced by an empty list, so the size checks below never see null.
                r.srcIds = JSON.parseObject(srcIdsJson, new TypeReference<List<Long>>() {});
                if (r.srcIds == null) {
                    r.srcIds = Collections.emptyList();
                }

                // Stops before a row that would push the total past the limit, but the first row
                // is always taken, so a batch is never empty while rows remain. With limit 10000,
                // rows of 6000 and 5000 give a batch of just the 6000 row, and a single row of
                // 12000 is taken alone.
                if (totalBillCount + r.srcIds.size() > mergeLimit && !records.isEmpty()) {
                    break;
                }
                records.add(r);
                totalBillCount += r.srcIds.size();
                // Reaching the limit exactly also ends the batch: 4000 + 6000 = 10000 stops after
                // the second row.
                if (totalBillCount >= mergeLimit) {
                    break;
                }
            }
        }
        return records;
    }

    // ======================== 内部数据类 ========================

    private static class RawRecord {
        /**
         * Primary key of the raw row; it drives both the processing claim and the done mark.
         */
        long id;
        String entityNumber;
        String operation;
        List<Long> srcIds;
    }

    // ======================== 参数 ========================

    private static int getMergeLimit() {
        // The parameter is read only on the first call; later changes to it are not picked up
        // while the cached value stays set.
        if (mergeLimit == null) {
            Integer param = FiBillParamUtil.getIntegerValue(
                BillParamConst.FI_CLOUD_ID, BillParamConst.IEP_APP_ID, "fi.iep.event.match.mergeLimit", null);
            int max = 100000;
            // Clamped to the range 10000 to 100000: a configured 5000 becomes 10000, 250000
            // becomes 100000, and a missing value falls back to 10000.
            mergeLimit = param != null ? Math.max(DEFAULT_MERGE_LIMIT, Math.min(param, max)) : DEFAULT_MERGE_LIMIT;
        }
        return mergeLimit;
    }
}
