/*
 * Immutable pairing of one operation's info with the source-bill IDs it matched; the list is kept
 * as the same reference the caller passed in.
 */
package kd.fi.iep.event;

import java.util.List;

/**
 * 单个 OPER 的匹配结果：操作信息及其匹配到的源单据ID。
 */
public class OperMatchResult {

    private final EventOperInfo operInfo;
    private final List<Long> matchedIds;

    public OperMatchResult(EventOperInfo operInfo, List<Long> matchedIds) {
        this.operInfo = operInfo;
        this.matchedIds = matchedIds;
    }

    public EventOperInfo getOperInfo() {
        return operInfo;
    }

    public List<Long> getMatchedIds() {
        return matchedIds;
    }
}
