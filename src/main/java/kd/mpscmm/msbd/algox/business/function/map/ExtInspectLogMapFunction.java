/*
 * Maps each plugin result row to a log sub-entry row in LOG_ROW_META order. Rows are numbered
 * upward from the seq given to the constructor.
 */
package kd.mpscmm.msbd.algox.business.function.map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;

/**
 * Description: 把插件的巡检结果（id，及可选的 entryid、billno、message）映射为日志子分录行。
 */
public class ExtInspectLogMapFunction implements MapFunction {

    /**
     * Increases after each mapped row, so one instance numbers its rows seq, seq+1, and so on.
     */
    private int seq;
    private final Long entryId;

    public ExtInspectLogMapFunction(int seq, Long entryId) {
        this.seq = seq;
        this.entryId = entryId;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return InspectLogToolsInfo.LOG_ROW_META;
    }

    @Override
    public Row map(Row row) {
        return new Row(getResultRowMeta(), InspectLogToolsInfo.toLogRow(row.get("id"), row.get("entryid"),
                row.getString("message"), row.getString("billno"), entryId, seq++));
    }
}
