/*
 * Builds and saves log sub-entry rows. toLogRow produces values in LOG_ROW_META order,
 * syncSaveExpEntry batch-inserts one row per error, and the AlgoX functions reuse toLogRow so
 * their rows share this layout.
 */
package kd.mpscmm.msbd.algox.common.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Description: 巡检日志工具：保存错误子分录。
 */
public class InspectLogToolsInfo {

    /** 日志子分录行的8列 */
    public static final RowMeta LOG_ROW_META = new RowMeta("fdetailid", "fentryid", "fseq", "fobjid", "fobjentryid", "fobjtypeid", "fobjdes", "fbizuniquesympol");

    /**
     * 每条错误保存一行日志子分录，序号从seq起递增。
     */
    public static void syncSaveExpEntry(List<OperateErrorInfo> operateErrorInfoList, Long entryId, int seq) {
        List<Object[]> params = new ArrayList<>(operateErrorInfoList.size());
        for (OperateErrorInfo errorInfo : operateErrorInfoList) {
            // Three errors with seq 5 get fseq 5, 6 and 7.
            params.add(toLogRow(errorInfo.getPkValue(), null, errorInfo.getMessage(), errorInfo.getBillNo(), entryId, seq++));
        }
        DB.executeBatch(DBRoute.of("scm"), "insert into t_msbd_inspectlogentry_e(fdetailid,fentryid,fseq,fobjid,fobjentryid,fobjtypeid,fobjdes,fbizuniquesympol) values(?,?,?,?,?,?,?,?)", params);
    }

    /**
     * 一行日志子分录的值，按LOG_ROW_META的列序。
     */
    public static Object[] toLogRow(Object objId, Object objEntryId, String message, String billNo, Long entryId, int seq) {
        // Each call draws a new detail id. objId goes through String.valueOf, so a null id becomes
        // "null"; a null entry id stays null, and fobjtypeid is always null.
        return new Object[]{DB.genLongId("t_msbd_inspectlogentry_e"), entryId, seq, String.valueOf(objId),
                objEntryId == null ? null : objEntryId.toString(), null, message, billNo};
    }
}
