/*
 * AlgoX reduce step that runs a framework-queried plugin over the ids of one group. The ids are
 * cut into batches of batchMaxNum, and termination is checked before each batch. Each batch may be
 * cut further by entry count, then queried as a DynamicObject[] or a DataSet according to the
 * plugin's bizDataType. The plugin's errors become LOG_ROW_META rows whose sequence numbers
 * continue after the highest fseq already saved for the log entry. The executor field is built
 * with a null context and supplies the query, termination and batching helpers.
 */
package kd.mpscmm.msbd.algox.business.function.reduce;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.algox.business.logicsexecutor.IuPluginExecutor;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;

/**
 * Description: AlgoX插件计算函数：按单据ID分批执行插件，错误转为日志子分录行，最多1万条。
 */
public class IuPluginCalculateFunction implements GroupReduceFunction {

    private final AbstractDmfPlugin pluginService;
    private final String inspectEntity;
    private final String queryFieldKeys;
    private final Long entryId;
    private final long batchMaxNum;
    private final String billEntrySympol;
    /**
     * Set through the setter before the job runs, since reduce passes it to the termination check.
     */
    private Long inspectUnitId;
    /** 复用执行器的查询、终止检查和按分录分批 */
    private final IuPluginExecutor executor = new IuPluginExecutor(null);

    public IuPluginCalculateFunction(AbstractDmfPlugin pluginService, String inspectEntity, String queryFieldKeys, Long entryId, long batchMaxNum, String billEntrySympol) {
        this.pluginService = pluginService;
        this.inspectEntity = inspectEntity;
        this.queryFieldKeys = queryFieldKeys;
        this.entryId = entryId;
        this.batchMaxNum = batchMaxNum;
        this.billEntrySympol = billEntrySympol;
    }

    public void setInspectUnitId(Long inspectUnitId) {
        this.inspectUnitId = inspectUnitId;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return InspectLogToolsInfo.LOG_ROW_META;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        List<Object> idList = new ArrayList<>(16);
        // Only the id of each grouped row is used; the plugin gets freshly queried rows.
        rows.forEach(row -> idList.add(row.get("id")));
        // Queried in every reduce call: with fseq 1 to 12 already saved, this call numbers its
        // rows from 13.
        int seq = InsExecuteHelper.getLogSubEntrySeq(getClass().getName(), entryId) + 1;
        int errorNum = 0;
        // batchMaxNum must be positive. For example, 4500 ids with 2000 per batch give batches of
        // 2000, 2000 and 500.
        for (List<Object> batch : InsExecuteHelper.partition(idList, (int) batchMaxNum)) {
            executor.getMulTermination(inspectUnitId);
            for (Collection<Object> part : cutBatch(batch)) {
                QFilter[] qFilters = new QFilter("id", "in", part).toArray();
                List<OperateErrorInfo> operateErrorInfoList;
                // bizDataType 0 loads bills as DynamicObject[]; any other value queries a DataSet.
                if (pluginService.getInspectOptionInfo().getBizDataType() == 0) {
                    operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(executor.queryBizDataArray(inspectEntity, queryFieldKeys, qFilters));
                } else {
                    DataSet bizDataSet = executor.queryBizDataSet(inspectEntity, queryFieldKeys, qFilters);
                    operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataSet);
                    // The DataSet is closed only after the plugin has returned its list.
                    bizDataSet.close();
                }
                // A null result counts as no errors.
                if (operateErrorInfoList == null) {
                    continue;
                }
                for (OperateErrorInfo errorInfo : operateErrorInfoList) {
                    // The check runs before each collect, so one reduce call collects at most
                    // 10000 rows. The 10001st error ends the call and skips the remaining parts
                    // and batches.
                    if (errorNum++ >= 10000) {
                        return;
                    }
                    // The entry id passed is null, so fobjentryid stays null for rows from this
                    // path.
                    collector.collect(new Row(getResultRowMeta(), InspectLogToolsInfo.toLogRow(errorInfo.getPkValue(), null,
                            errorInfo.getMessage(), errorInfo.getBillNo(), entryId, seq++)));
                }
            }
        }
    }

    /**
     * 有分录时按执行器的规则切分批次：分录数不足1万整批执行，否则按分录数分批。
     */
    private List<Collection<Object>> cutBatch(List<Object> batch) {
        if (StringUtils.isBlank(billEntrySympol)) {
            // Without an entry symbol there is nothing to count, and the batch runs whole.
            return Collections.singletonList(batch);
        }
        // One row per bill with its entry count, used for both the total and the cut.
        DataSet entryIdDataSet = executor.queryBizDataSet(inspectEntity, "id," + billEntrySympol + ".id entryid",
                new QFilter("id", "in", batch).toArray()).groupBy("id").count("entryid").finish();
        // The copy keeps entryIdDataSet readable for getBatchIdList.
        if (executor.getTotalEntryIdNum(entryIdDataSet.copy()) < 10000L) {
            return Collections.singletonList(batch);
        }
        return new ArrayList<>(executor.getBatchIdList(entryIdDataSet));
    }
}
