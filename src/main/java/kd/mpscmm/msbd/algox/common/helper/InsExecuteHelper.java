/*
 * Static helpers over the inspection log tables and over lists. The termination and sequence
 * lookups read the scm route, partition cuts id lists into batches, and getPluginProcessValue
 * encodes progress as one letter.
 */
package kd.mpscmm.msbd.algox.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Description: 巡检执行辅助方法。
 */
public class InsExecuteHelper {

    /**
     * 巡检单元最新的日志分录是否已被终止（运行状态 D）。
     */
    public static boolean getMulTermination(Long inspectUnitId) {
        DataSet dataSet = DB.queryDataSet(InsExecuteHelper.class.getName(), DBRoute.of("scm"),
                "select fruningstatus from t_msbd_inspectlogentry where finspectunitid=? order by fentryid desc limit 1", inspectUnitId);
        // A unit without any log entry counts as not terminated.
        return dataSet.hasNext() && "D".equals(dataSet.next().get(0));
    }

    /**
     * 日志分录下错误子分录的最大序号，没有时为0。
     */
    public static Integer getLogSubEntrySeq(String algoKey, Long entryId) {
        DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("scm"),
                "select coalesce(max(fseq),0) from t_msbd_inspectlogentry_e where fentryid=?", entryId);
        // coalesce makes the maximum 0 for an entry without sub-entries, so callers adding 1 start
        // at 1.
        return ((Number) dataSet.next().get(0)).intValue();
    }

    /**
     * 按每批数量分批，返回可修改的批次列表。
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> partitionList = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i += size) {
            // Each slice is copied, so batches stay modifiable apart from the source: 5 items with
            // size 2 give [a,b], [c,d], [e]. size must be positive, because the loop advances by
            // it.
            partitionList.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return partitionList;
    }

    /**
     * 进度值：'A' 为 0%，每加一为 10%，'K' 为 100%。
     */
    public static String getPluginProcessValue(int i) {
        // 3 gives 'D' (30%) and 10 gives 'K'.
        return String.valueOf((char) ('A' + i));
    }
}
