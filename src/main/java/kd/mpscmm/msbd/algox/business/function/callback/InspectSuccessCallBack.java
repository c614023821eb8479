/*
 * AlgoX job callback bound to one log entry. On success it marks progress complete and sets
 * running status 'C'. On failure it logs the message and writes status 'C' plus the message to the
 * entry.
 */
package kd.mpscmm.msbd.algox.business.function.callback;

import kd.bos.algox.JobCallback;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;

/**
 * Description: AlgoX巡检结束回调：成功时日志分录进度100%、运行状态完成，失败时记录异常。
 */
public class InspectSuccessCallBack implements JobCallback {

    private static final Log logger = LogFactory.getLog(InspectSuccessCallBack.class);
    private final Long entryId;

    public InspectSuccessCallBack(Long entryId) {
        this.entryId = entryId;
    }

    @Override
    public void onSuccess() {
        // getPluginProcessValue(10) returns 'K', the 100% progress value.
        DB.execute(DBRoute.of("scm"), "update t_msbd_inspectlogentry set fruningprocess=?,fruningstatus='C' where fentryid=?",
                InsExecuteHelper.getPluginProcessValue(10), entryId);
    }

    @Override
    public void onFailed(Exception e) {
        logger.error("AlgoX巡检执行失败：{}", e.getMessage());
        // Only the exception message is stored in the stack-trace column; a null message stores
        // null.
        DB.execute(DBRoute.of("scm"), "update t_msbd_inspectlogentry set fentrystatus='C',fexcpstacktrace=? where fentryid=?",
                e.getMessage(), entryId);
    }
}
