/*
 * Mutable settings for one inspection run: timeout, batch size, inspection limit, broadcast shard,
 * plan filters and the log entry id of each unit. The demo fills it before building the executor
 * and reads the log entry id back afterwards.
 */
package kd.mpscmm.msbd.algox.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;

/**
 * Description: 巡检单元执行上下文。
 */
public class InspectUnitContext {

    /**
     * Final and returned directly, so callers add plan filters to this list in place.
     */
    private final List<QFilter> inspectPlanQFilter = new ArrayList<>(16);
    /** 超时时间（秒） */
    private long timeOut;
    /** 巡检单元ID -> 巡检日志分录ID */
    private final Map<Long, Long> logEntryIdInspectId = new HashMap<>(16);
    /** 最大巡检数量，0 不限 */
    private long maxInspectNum;
    /** 广播分片，null 单机执行 */
    private ShardingUtil.BroadcastVO broadcast;
    /** 每批单据数，0 取 2000 */
    private long batchMaxNum;

    public List<QFilter> getInspectPlanQFilter() {
        return inspectPlanQFilter;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Returned directly: writers put a unit id with its log entry id, and readers look it up by
     * unit id.
     */
    public Map<Long, Long> getLogEntryIdInspectId() {
        return logEntryIdInspectId;
    }

    public long getMaxInspectNum() {
        return maxInspectNum;
    }

    public void setMaxInspectNum(long maxInspectNum) {
        this.maxInspectNum = maxInspectNum;
    }

    public ShardingUtil.BroadcastVO getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(ShardingUtil.BroadcastVO broadcast) {
        this.broadcast = broadcast;
    }

    public long getBatchMaxNum() {
        return batchMaxNum;
    }

    public void setBatchMaxNum(long batchMaxNum) {
        this.batchMaxNum = batchMaxNum;
    }
}
