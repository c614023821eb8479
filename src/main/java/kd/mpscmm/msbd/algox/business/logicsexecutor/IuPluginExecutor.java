/*
 * Runs the inspection plugins configured on an inspection unit and records the errors they report
 * against the unit's log entry. The public entry point creates each enabled plugin entry's class,
 * lets it adjust the plan and unit filters and the selected fields, and then takes one of two
 * routes. In the first, the plugin inspects everything itself. In the second, the matching bills
 * are counted and handed to the plugin in one of several ways: as one set, in id batches, in
 * batches sized by entry counts, or through an AlgoX job, with broadcast sharding applied first
 * when the context carries a broadcast. Errors are capped at 10000 per run and saved from the next
 * free sub-entry sequence, and progress is written to the log entry's running-process column. A
 * termination flag for the unit is checked before each plugin and before each id batch, and it
 * aborts the run with an exception.
 */
package kd.mpscmm.msbd.algox.business.logicsexecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algox.business.function.callback.InspectSuccessCallBack;
import kd.mpscmm.msbd.algox.business.function.input.InspectCustomizedInput;
import kd.mpscmm.msbd.algox.business.function.map.ExtInspectLogMapFunction;
import kd.mpscmm.msbd.algox.business.function.output.InspectCustomizedOutput;
import kd.mpscmm.msbd.algox.business.function.reduce.IuPluginCalculateFunction;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.util.DateUtils;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.ExeDmfUnitInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * Description: 巡检插件执行器。
 */
public class IuPluginExecutor extends AbstractInspectUnitExecutor {


        private static final Log logger = LogFactory.getLog(IuPluginExecutor.class);
        public IuPluginExecutor(InspectUnitContext inspectUnitContext) {
            super(inspectUnitContext);
        }

        /**
         * Walks the unit's plugin entries in order and adds up each plugin's bill count and
         * error-row count into one result. The result is marked as AlgoX when any plugin ran as an
         * AlgoX job. A plugin entry is skipped when it is disabled, has a blank class name, or its
         * class is not an AbstractDmfPlugin. If the unit has been terminated, the exception stops
         * the remaining plugins, and the totals gathered so far are discarded.
         */
        @Override
        public InspectExtExecutorInfo executeUnitLogic(DynamicObject inspectUnit, List<QFilter> inspectUnitQFilter) {
            String inspectEntity = (String)inspectUnit.getDynamicObject("entity").getPkValue();
            List<QFilter> inspectPlanQFilter = inspectUnitContext.getInspectPlanQFilter();
            Long inspectUnitId = (Long)inspectUnit.getPkValue();
            DynamicObjectCollection extPluginEntryList = inspectUnit.getDynamicObjectCollection("pluginentry");

            // These are running totals across all plugins. isAlgoX only ever goes from 0 to 1, so
            // a single AlgoX plugin marks the whole unit.
            int  totalBillNum=0,totalBillEntryNum = 0,isAlgoX = 0;
            String partitionSqlField=inspectUnit.getString("partitionsql");
            for (DynamicObject row : extPluginEntryList) {
                // Each plugin gets fresh copies of the plan and unit filters, so any filters one
                // plugin adds in its prepare callbacks do not reach the next plugin or the
                // context's shared list.
                List<QFilter> extPlanQFilter = new ArrayList(16);
                extPlanQFilter.addAll(inspectPlanQFilter);
                List<QFilter> extUnitQFilter = new ArrayList(16);
                extUnitQFilter.addAll(inspectUnitQFilter);
                // The flag is re-read for every plugin entry, so a termination requested while an
                // earlier plugin was running stops the loop here.
                boolean mulTermination = InsExecuteHelper.getMulTermination(inspectUnitId);
                if (mulTermination) {
                    throw new KDBizException(ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。",
                            "IuPluginExecutor_0", "mpscmm-msbd-datamanage"));
                }
                boolean pluginEnable = row.getBoolean("pluginenable");
                if (!pluginEnable) {
                    continue;
                }
                String pluginClassUrl = row.getString("pluginclassurl");
                if(StringUtils.isBlank(pluginClassUrl)){
                    continue;
                }
                Object pluginClassObj = TypesContainer.createInstance(pluginClassUrl);
                if(!(pluginClassObj instanceof AbstractDmfPlugin)){
                    continue;
                }
                AbstractDmfPlugin pluginService = (AbstractDmfPlugin)pluginClassObj;
                // The option object is attached to the plugin before beginInspectOperation, and
                // methodSelect is read only afterwards. The value the plugin leaves on the option
                // therefore decides which branch below runs.
                InspectOptionInfo option = InspectOptionInfo.getInstance();
                pluginService.setInspectOptionInfo(option);
                pluginService.beginInspectOperation(option);
                int methodSelect = option.getMethodSelect();
                // 业务属性标识，用于标记插件相关的业务属性
                String customParameter = row.getString("customparameter_tag");
                // This carries the per-plugin filter copies, unit id, custom tag, entity and
                // timeout that the plugin can consult while it runs.
                ExeDmfUnitInfo exeDmfUnitInfo = new ExeDmfUnitInfo(extPlanQFilter, inspectUnitId, extUnitQFilter, customParameter, inspectEntity);
                exeDmfUnitInfo.setTimeOut(inspectUnitContext.getTimeOut());
                pluginService.setExeDmfUnitInfo(exeDmfUnitInfo);
                // methodSelect 0 lets the executor query the data. The plugin first amends the
                // plan filter, then names the fields to load, then amends the unit filter.
                if (methodSelect == 0) {
                    pluginService.onPrepareInspectPlanQFilter(extPlanQFilter);
                    PreparePropertysEventArgs preparePropertysEventArgs = new PreparePropertysEventArgs();
                    List<String> fieldKeys = new ArrayList(16);
                    preparePropertysEventArgs.setFieldKeys(fieldKeys);
                    pluginService.onPreparePropertys(preparePropertysEventArgs);
                    // "id" is always added to the select list, because the batching paths below
                    // filter and group by bill id.
                    if(!fieldKeys.contains("id")){
                        fieldKeys.add("id");
                    }
                    //select 字段
                    String queryFieldKeys = String.join(",", fieldKeys);
                    pluginService.onPrepareInspectUnitQFilter(extUnitQFilter);
                    // The plan filters are appended only after both prepare callbacks have run.
                    // The resulting list, unit filters first and then plan filters, is the
                    // complete condition used for counting and querying.
                    extUnitQFilter.addAll(extPlanQFilter);
                    String pluginName = pluginService.getClass().getName();
                    logger.info("插件名称：{}，于时间：{}开始执行。", pluginName, DateUtils.getCurrentDateStr());
                    // This is the private overload: it counts the matching bills, enforces the
                    // maximum, and picks broadcast or single-node execution.
                    InspectExtExecutorInfo inspectExtExecutorInfo = executeUnitLogic(inspectUnitId, inspectEntity, queryFieldKeys, extUnitQFilter, pluginService, partitionSqlField);
                    totalBillNum+= inspectExtExecutorInfo.getTotalBillNum();
                    totalBillEntryNum+= inspectExtExecutorInfo.getTotalBillEntryNum();
                    if (inspectExtExecutorInfo.getIsAlgoX() == 1) {
                        isAlgoX = 1;
                    }
                    // help gc
                    option = null;
                    exeDmfUnitInfo = null;
                    pluginService = null;
                } else {
                    // Any other methodSelect value lets the plugin find and inspect its own data.
                    // A null list means nothing is logged and nothing is added to the totals for
                    // this plugin.
                    List<OperateErrorInfo> operateErrorList = pluginService.exeInspectUnitExtPlugin();
                    if (operateErrorList == null) {
                        continue;
                    }
                    // 错误条目超过1万条时截取前1万条
                    if (operateErrorList.size()>10000){
                        // Only the first 10000 error rows are kept. For example, 12500 rows become
                        // rows 0 to 9999.
                        operateErrorList = operateErrorList.subList(0,10000);
                    }
                    int totalEntryNum = operateErrorList.size();
                    // help gc
                    option = null;
                    exeDmfUnitInfo = null;
                    pluginService = null;

                    // 因为不是一次性入数据库，所以我们还是需要获取当前已经存在的子单据行数。
                    Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
                    // The sub-entry sequence is read from the log before saving, because error
                    // rows are written in several separate saves. New rows continue after the
                    // highest existing sequence.
                    Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(getClass().getName(), entryId);
                    InspectLogToolsInfo.syncSaveExpEntry(operateErrorList, entryId, logSubEntrySeq + 1);
                    // The bill count is the number of distinct primary keys among the error rows.
                    // For example, 5 error rows on pks A, A, B, C, C count as 3 bills and 5
                    // entries.
                    Map<Object, List<OperateErrorInfo>> uniqueIdList = operateErrorList.stream().collect(Collectors.groupingBy(OperateInfo::getPkValue));
                    int totalNum = uniqueIdList.size();
                    totalBillNum+=totalNum;
                    totalBillEntryNum+=totalEntryNum;
                }
            }
            // This builds the unit's result from the summed bill and entry counts. The AlgoX flag
            // is then copied in separately.
            InspectExtExecutorInfo inspectExtExecutorInfo = InspectExtExecutorInfo.assertInsResult(totalBillNum, totalBillEntryNum);
            inspectExtExecutorInfo.setIsAlgoX(isAlgoX);
            return inspectExtExecutorInfo;
        }


    /**
     * 统计待巡检数量，按广播或单机方式执行插件巡检。
     */
    private InspectExtExecutorInfo executeUnitLogic(Long inspectUnitId,String inspectEntity,String queryFieldKeys,List<QFilter> planUnitQFilter,AbstractDmfPlugin pluginService
    ,String partitionSqlField){
        // 把检验方案单元的参数都转换成QFilter数组为了后续的执行。
        QFilter[] qFilter = planUnitQFilter.toArray(new QFilter[0]);
        // This counts the ids matching the combined filter. The count is used for the empty check,
        // the maximum check, and as the size of the primary-key queries further down.
        int countBizBillNum = ORM.create().count(getClass().getName(), inspectEntity, "id", qFilter, WithDistinctable.get());
        long maxInspectNum = inspectUnitContext.getMaxInspectNum();
        // With no matching bills the plugin is never called, and an empty result with zero counts
        // is returned.
        if (countBizBillNum==0){
            return InspectExtExecutorInfo.assertInsResult(new ArrayList(16),0,0);
        }
        // A maximum of 0 means no limit. With a maximum of 5000, a count of 6000 throws before any
        // plugin work, while 5000 passes.
        if(countBizBillNum > maxInspectNum&& maxInspectNum!=0){
            String expMsg = String.format(ResManager.loadKDString("待巡检数量:%1$d超过巡检任务上定义的最大巡检数量:%2$d,请您重新定义巡检条件使得巡检数量小于等于最大巡检数量。","IuPluginExecutor_1",
                    "mpscmm-msbd-datamanage"), countBizBillNum, maxInspectNum);
            throw new KDBizException(expMsg);
        }
        ShardingUtil.BroadcastVO broadcast = inspectUnitContext.getBroadcast();
        InspectExtExecutorInfo inspectExtExecutorInfo = null;
        // When the context has a broadcast, this node handles only its own slice of the ids.
        // Otherwise it handles every matching bill.
        if(broadcast!=null){
            inspectExtExecutorInfo= executeBroadCastUnitLogic(broadcast,pluginService,  inspectEntity, queryFieldKeys,qFilter,
                    countBizBillNum,  inspectUnitId,partitionSqlField);
        }else{
            inspectExtExecutorInfo = executeSingleUnitLogic(pluginService,inspectEntity,  queryFieldKeys,qFilter,
                    countBizBillNum,  inspectUnitId,partitionSqlField);
            // In the single-node case the bill total reported is the full filtered count,
            // replacing whatever count executeSingleUnitLogic derived.
            inspectExtExecutorInfo.setTotalBillNum(countBizBillNum);
        }
        return inspectExtExecutorInfo;
    }


    /**
     * 广播下执行。
     */
    private InspectExtExecutorInfo executeBroadCastUnitLogic(ShardingUtil.BroadcastVO broadcast, AbstractDmfPlugin pluginService,String inspectEntity, String queryFieldKeys,QFilter[] unitQFilter,int countBizBillNum, Long inspectUnitId,String partitionSqlField){
        int index = broadcast.getIndex();
        int total = broadcast.getTotal();
        // All matching primary keys are fetched, limited to the counted number, so that each node
        // can take its share by position.
        List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(inspectEntity, unitQFilter, null, countBizBillNum);
        List<Object> entityDataIdList=new ArrayList<Object>(16);
        for (int i = 0; i < objectList.size(); i++) {
            // Ids are dealt round-robin by list position. With total 3 and index 1, this node
            // takes positions 1, 4, 7 and so on. Every node must see the keys in the same order
            // for the slices to be disjoint and complete.
            if (i % total == index) {
                entityDataIdList.add(objectList.get(i));
            }
        }
        int size = entityDataIdList.size();
        logger.info("广播事务处理MyTaskBroadcast,分片参数: 总数：{} 当前执行器序号： {}。于时间：{}开始处理{}条数据。", total, index, DateUtils.getCurrentDateStr(), size);
        // From here on, the original filter is replaced by an id-in filter on this node's slice.
        // The slice size is used as the bill count for choosing the execution mode.
        QFilter[] unitQFilterSlice = new QFilter("id", "in", entityDataIdList).toArray();
        InspectExtExecutorInfo inspectExtExecutorInfo = executeSingleUnitLogic(pluginService,inspectEntity,  queryFieldKeys,unitQFilterSlice,
                size,  inspectUnitId,partitionSqlField);
        // The reported bill total is this node's slice size, not the overall count.
        inspectExtExecutorInfo .setTotalBillNum(size);
        logger.info("广播事务处理MyTaskBroadcast,分片参数: 总数：{} 当前执行器序号： {}。于时间：{}处理了{}条数据结束。", total, index, DateUtils.getCurrentDateStr(), size);
        return inspectExtExecutorInfo;
    }

    /**
     * 单机下执行
     */
    private InspectExtExecutorInfo executeSingleUnitLogic(AbstractDmfPlugin pluginService,String inspectEntity, String queryFieldKeys,QFilter[] unitQFilter,int factCountBizBillNum, Long inspectUnitId,String partitionSqlField) {
        long batchMaxNum = inspectUnitContext.getBatchMaxNum();
        // A batch maximum of 0 in the context falls back to 2000 ids per batch.
        long defaultBatchMaxNum = batchMaxNum == 0L ? 2000L : batchMaxNum;
        int totalNum = 0;
        String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
        // With no entry symbol, totalNum counts bill rows. With an entry symbol, the query joins
        // the entries, so totalNum counts entry rows. For example, 100 bills with 30 entries each
        // gives 3000.
        if (billEntrySympol == null || "".equals(billEntrySympol)) {
            DataSet bizData = queryBizDataSet(inspectEntity, queryFieldKeys, unitQFilter);
            try{
                totalNum = bizData.count("id", false);
            }finally {
                if(bizData!=null){
                    bizData.close();
                }
            }
        } else {
            DataSet bizData = queryBizDataSet(inspectEntity, String.format("id, %s.id entryid", billEntrySympol), unitQFilter);
            try{
                totalNum = bizData.count("entryid", false);
            }finally {
                if(bizData!=null){
                    bizData.close();
                }
            }
        }
        // The result carries totalNum as its entry count. The caller later overwrites the bill
        // count.
        InspectExtExecutorInfo inspectExtExecutorInfo = InspectExtExecutorInfo.assertInsResult(totalNum);
        // Mode choice, with a batch size of 2000. 30000 bills and 150000 rows is more than the
        // batch size but within 40000 and 200000, so batchExeData runs 15 id batches. 50000 bills,
        // or more than 200000 rows, goes to AlgoX. 1500 bills with 250000 rows also goes to AlgoX.
        // 1500 bills with 9000 rows runs as one set.
        if (factCountBizBillNum > defaultBatchMaxNum) {
            if (factCountBizBillNum <= 40000 && totalNum <= 200000) {
                List<Object> entityDataIdList = QueryServiceHelper.queryPrimaryKeys(inspectEntity, unitQFilter, null, factCountBizBillNum);
                batchExeData(inspectEntity, queryFieldKeys, entityDataIdList, defaultBatchMaxNum, pluginService, inspectUnitId);
            } else {
                algoXExeData(pluginService, inspectEntity, queryFieldKeys, unitQFilter, factCountBizBillNum, inspectUnitId, defaultBatchMaxNum,partitionSqlField);
                inspectExtExecutorInfo.setIsAlgoX(1);
            }
        } else if (totalNum > 200000) {
            algoXExeData(pluginService, inspectEntity, queryFieldKeys, unitQFilter, factCountBizBillNum, inspectUnitId, defaultBatchMaxNum,partitionSqlField);
            inspectExtExecutorInfo.setIsAlgoX(1);
        } else {
            singleExeData(pluginService, inspectEntity, queryFieldKeys, unitQFilter, inspectUnitId);
        }
        return inspectExtExecutorInfo;
    }

    /**
     * Builds an AlgoX job over the filtered bills, sends its rows into the inspect-log detail
     * table, and submits the job asynchronously. Because it does not wait for the job, the empty
     * list it returns says nothing about errors; the rows reach the log through the job's output.
     * When a DataSetX plugin returns null, no output is attached and the job is never committed.
     */
    private List<OperateErrorInfo> algoXExeData(AbstractDmfPlugin pluginService, String inspectEntity,
                                                String queryFieldKeys, QFilter[] unitQFilter, int factCountBizBillNum, Long inspectUnitId, long defaultBatchMaxNum,String partitionSqlField) {
        InspectOptionInfo inspectOptionInfo = pluginService.getInspectOptionInfo();
        int isAlgoXSymbol = inspectOptionInfo.getIsAlgoXSymbol();
        JobSession algoXJob = AlgoX.createSession(pluginService.getClass().getName());
        Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
        DataSetX inspectResult = null;
        // isAlgoXSymbol comes from the plugin's option info. A value of 0 streams only bill ids
        // and lets the reduce function load and inspect the bills. Any other value passes a
        // DataSetX with the selected fields to the plugin.
        if (isAlgoXSymbol == 0) {
            // 按单据ID输入，由插件计算函数分组执行
            InspectCustomizedInput inspectCustomizedInput = new InspectCustomizedInput(inspectEntity, unitQFilter,partitionSqlField);
            DataSetX inputDataSetX = algoXJob.fromInput(inspectCustomizedInput.createBizDataInput("id"));
            String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
            IuPluginCalculateFunction pluginCalculateFunction = new IuPluginCalculateFunction(pluginService, inspectEntity, queryFieldKeys, entryId, defaultBatchMaxNum, billEntrySympol);
            pluginCalculateFunction.setInspectUnitId(inspectUnitId);
            // Grouping on an empty key array gives the reduce function the whole id input as its
            // group. It receives the batch size, entry symbol and log entry id it needs to load,
            // inspect and tag the rows.
            inspectResult = inputDataSetX.groupBy(new String[0]).reduceGroup(pluginCalculateFunction);
        } else {
            // 由插件直接处理DataSetX
            InspectCustomizedInput inspectCustomizedInput = new InspectCustomizedInput(inspectEntity, unitQFilter,partitionSqlField);
            DataSetX dataSetX = algoXJob.fromInput(inspectCustomizedInput.createBizDataInput(queryFieldKeys));
            DataSetX result = pluginService.exeInspectUnitExtPlugin(dataSetX);
            if (result == null) {
                return Collections.emptyList();
            }
            // The plugin's output rows are mapped into log-row shape, tagged with the log entry
            // id, before they are written out.
            inspectResult = result.map(new ExtInspectLogMapFunction(0, entryId));
        }
        // The eight placeholders must line up with the column order of the row meta of
        // inspectResult. Both branches therefore have to produce rows in this layout.
        String insertSql = "insert into t_msbd_inspectlogentry_e(fdetailid,fentryid,fseq,fobjid,fobjentryid,fobjtypeid,fobjdes,fbizuniquesympol) values(?,?,?,?,?,?,?,?)";
        InspectCustomizedOutput inspectCustomizedOutput = new InspectCustomizedOutput(inspectResult.getRowMeta(), insertSql, "scm");
        inspectResult.output(inspectCustomizedOutput);
        long timeOut = inspectUnitContext.getTimeOut();
        // The commit and running timeouts are the context timeout minus 5 and minus 10 seconds.
        // For example, 600 gives 595 and 590. A timeout outside the int range makes the parse
        // throw.
        int commitTimeOut = Integer.parseInt(String.valueOf(timeOut)) - 5;
        int runningTimeOut = commitTimeOut - 5;
        // The job runs after this method returns. The callback is bound to the log entry id so it
        // can act on that entry when the job succeeds.
        algoXJob.asyncCommit(commitTimeOut, runningTimeOut, TimeUnit.SECONDS, new InspectSuccessCallBack(entryId));
        return Collections.emptyList();
    }

    /**
     * 单方法执行逻辑。
     */
    private void singleExeData(AbstractDmfPlugin pluginService,String inspectEntity, String queryFieldKeys,QFilter[] unitQFilter, Long inspectUnitId){
        String pluginName = pluginService.getClass().getSimpleName();
        List<OperateErrorInfo> operateErrorInfoList = null;
        String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
        Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
        // bizDataType 0 passes DynamicObject arrays to the plugin. Any other value passes
        // DataSets. Each type is then split by whether the plugin inspects entry rows.
        int bizDataType = pluginService.getInspectOptionInfo().getBizDataType();
        if (bizDataType == 0) {
            if (billEntrySympol == null || "".equals(billEntrySympol)) {
                DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, unitQFilter);
                operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataArray);
                logger.info("singleExeData->不包含分录,巡检类型是DynamicObject的巡检插件名称：{}，于时间：{}执行完成。",
                        pluginName, DateUtils.getCurrentDateStr());
            } else {
                String selectFields = "id," + billEntrySympol + ".id entryid";
                DataSet filterDataSet = queryBizDataSet(inspectEntity, selectFields, unitQFilter);
                try{
                    // Grouping by id gives one row per bill with its entry count. A copy is summed
                    // for the total, so the grouped set can still be used for batching.
                    DataSet entryIdDataSet =  filterDataSet.groupBy(new String[]{"id"}).count("entryid").finish();
                    DataSet totalEntryIdDataSet = entryIdDataSet.copy();
                    Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
                    // Below 10000 entries in total, the whole filtered set is loaded and inspected
                    // in one call. Otherwise bills are batched so that each call stays under about
                    // 10000 entries.
                    if (totalEntryIdNum < 10000L) {
                        DynamicObject [] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, unitQFilter);
                        operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataArray);
                        bizDataArray = null;
                        logger.info("singleExeData->含分录但不分批次,巡检类型是DynamicObject的巡检插件名称：{}，于时间：{}执行完成。",
                                pluginName, DateUtils.getCurrentDateStr());
                    }else{
                        operateErrorInfoList = new ArrayList(16);
                        //按分录数对单据ID分批
                        List<Set<Object>> batchIdList =getBatchIdList(entryIdDataSet);
                        // number is the batch count divided by 10, rounded up. With 23 batches,
                        // number is 3, and progress is written after batches 3, 6, 9 and so on up
                        // to 21, giving steps 1 to 7.
                        int remainder = batchIdList.size() % 10;
                        int number = batchIdList.size() / 10;
                        if (remainder != 0) {
                            number++;
                        }
                        int i = 1;
                        int n = 1;
                        for (Set<Object> singleBatch : batchIdList) {
                            QFilter qFilterId = new QFilter("id", "in", singleBatch);
                            DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, qFilterId.toArray());
                            List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataArray);
                            if(operateErrorInfo==null||operateErrorInfo.size()<=0){
                                operateErrorInfo = null;
                            }else{
                                operateErrorInfoList.addAll(operateErrorInfo);
                            }
                            bizDataArray = null;
                            // n counts batches done, and i counts progress steps. Each time n
                            // reaches the next multiple of number, the progress value for step i
                            // is stored on the log entry.
                            if (n == i * number) {
                                executeSql("update t_msbd_inspectlogentry set fruningprocess =? where fentryid=?", new Object[]{InsExecuteHelper.getPluginProcessValue(i), entryId});
                                i = i + 1;
                            }
                            n++;
                            // Stops loading further batches once 10000 errors have been collected.
                            // The list is cut to exactly 10000 at the end of the method.
                            if (operateErrorInfoList.size()>=10000) {
                                break;
                            }
                        }
                        logger.info("singleExeData->分录分批数据量:{}，巡检类型是DynamicObject的巡检插件名称：{}，于时间：{}执行完成。",
                                batchIdList.size(),  pluginName, DateUtils.getCurrentDateStr());
                        batchIdList.clear();
                        batchIdList = null;
                    }

                }finally {
                    if(filterDataSet!=null){
                        filterDataSet.close();
                    }
                }

            }
        } else if (billEntrySympol == null || "".equals(billEntrySympol)) {
            DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, unitQFilter);
            operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataSet);
            if(bizDataSet!=null){
                bizDataSet.close();
            }
            logger.info("singleExeData->不包含分录,巡检类型是DataSet的巡检插件名称：{},于时间：{}执行完成。", pluginName, DateUtils.getCurrentDateStr());
        } else {
            String selectFields = "id," + billEntrySympol + ".id entryid";
            DataSet filterDataSet = queryBizDataSet(inspectEntity, selectFields, unitQFilter);
            try{
                DataSet entryIdDataSet =  filterDataSet.groupBy(new String[]{"id"}).count("entryid").finish();
                DataSet totalEntryIdDataSet = entryIdDataSet.copy();
                Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
                if (totalEntryIdNum < 10000L) {
                   // This is the under-10000-entries case: a single DataSet with all selected
                   // fields goes to the plugin.
                   DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, unitQFilter);
                   operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataSet);
                    if (bizDataSet != null) {
                        bizDataSet.close();
                    }
                    logger.info("singleExeData->包含分录但是不分批次,巡检类型是DataSet的巡检插件名称：{}，于时间：{}执行完成。",
                            pluginName, DateUtils.getCurrentDateStr());
                }else{
                    operateErrorInfoList = new ArrayList(16);
                    List<Set<Object>> batchIdList =getBatchIdList(entryIdDataSet);
                    Iterator<Set<Object>> batchIdIterator = batchIdList.iterator();
                    int remainder = batchIdList.size() % 10;
                    int number = batchIdList.size() / 10;
                    if (remainder != 0) {
                        number++;
                    }
                    int i = 1;
                    int n = 1;
                    //超批
                    while(batchIdIterator.hasNext()){
                        Set<Object> singleBatch = batchIdIterator.next();
                        QFilter qFilterId = new QFilter("id", "in", singleBatch);
                        // Each entry-sized batch is queried by id only, so the original unit
                        // filter does not apply to these batch queries.
                        DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, qFilterId.toArray());
                        List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
                        if (bizDataSet != null) {
                            bizDataSet.close();
                        }
                        if(operateErrorInfo==null||operateErrorInfo.size()<=0){
                            operateErrorInfo = null;
                        }else{
                            operateErrorInfoList.addAll(operateErrorInfo);
                        }
                        if (n == i * number) {
                            executeSql("update t_msbd_inspectlogentry set fruningprocess =? where fentryid=?", new Object[]{InsExecuteHelper.getPluginProcessValue(i), entryId});
                            i = i + 1;
                        }
                        n++;
                        // This branch stops once more than 10000 errors exist. The DynamicObject
                        // branch above stops at 10000 or more.
                        if (operateErrorInfoList.size()>10000) {
                            break;
                        }
                        // Finished batches are removed from the list. After an early stop, the
                        // size logged below counts only the batches that were left, not the total.
                        batchIdIterator.remove();
                    }
                    logger.info("singleExeData->分录分批次数量：{},巡检类型是DataSet的巡检插件名称：{}，于时间：{}执行完成。", batchIdList.size(), pluginName, DateUtils.getCurrentDateStr());
                    batchIdList =null;
                }
            }finally {
                if(filterDataSet!=null){
                    filterDataSet.close();
                }
            }

        }
        //只保留前1万条错误条目
        if (operateErrorInfoList != null && operateErrorInfoList.size()>10000){
            operateErrorInfoList = operateErrorInfoList.subList(0,10000);
        }
        if (operateErrorInfoList != null && operateErrorInfoList.size() > 0) {
            Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(this.getClass().getName(), entryId);
            InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList, entryId, logSubEntrySeq + 1);
        }
    }

    /**
     * 分批执行逻辑，按照单据和分录维度，分 3 种情况。
     */
    private void batchExeData(String inspectEntity, String queryFieldKeys, List<Object> objectList, long factBatchMaxNum, AbstractDmfPlugin pluginService,Long inspectUnitId) {
        // Inspects the given ids in chunks of factBatchMaxNum. Inside each chunk the same four
        // type and entry cases as single execution apply. Errors are saved after every chunk, so
        // memory holds only one chunk's errors at a time.
        List<OperateErrorInfo> operateErrorInfoList = new ArrayList(16);
        int objectSize = objectList.size();
        // For example, 30000 ids with a batch size of 2000 gives 15 chunks, so number is 2 and
        // progress is written after chunks 2, 4, up to 14.
        List<List<Object>> partitionList = InsExecuteHelper.partition(objectList, (int)factBatchMaxNum);
        int bizDataType = pluginService.getInspectOptionInfo().getBizDataType();
        String pluginName = pluginService.getClass().getName();
        logger.info("batchExeData->插件名称：{}，于时间：{}开始批量执行数据量为{}的数据。", pluginName, DateUtils.getCurrentDateStr(), objectSize);
        Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
        int remainder = partitionList.size() % 10;
        int number = partitionList.size() / 10;
        if (remainder != 0) {
            number++;
        }
        int i = 1;
        int n = 1;
        try{
            // The sequence is read once. It is then advanced by hand after each save, so that
            // successive saves do not reuse sequence numbers.
            Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(this.getClass().getName(), entryId);
            Iterator<List<Object>> batchBillNoIterator = partitionList.iterator();
            int countEntryNum=0;
            while(batchBillNoIterator.hasNext()){
                List<Object> batchBillNo = batchBillNoIterator.next();
                // The termination flag is checked before each chunk. A terminated unit throws, and
                // the catch block below re-raises it as a new KDBizException.
                this.getMulTermination(inspectUnitId);
                String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
                // The chunk's ids replace the unit filter for every query in this iteration.
                QFilter[] qFilterIdArray = (new QFilter("id", "in", batchBillNo)).toArray();
                if (bizDataType == 0) {
                    if (billEntrySympol == null || "".equals(billEntrySympol)) {
                        DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, qFilterIdArray);
                        List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataArray);
                        if (operateErrorInfo != null) {
                            operateErrorInfoList.addAll(operateErrorInfo);
                        }
                        bizDataArray = null;
                    } else {
                        String selectFields = "id," + billEntrySympol + ".id entryid";
                        DataSet filterDataSet = queryBizDataSet(inspectEntity, selectFields, qFilterIdArray);
                        try{
                            DataSet entryIdDataSet =  filterDataSet.groupBy(new String[]{"id"}).count("entryid").finish();
                            DataSet totalEntryIdDataSet = entryIdDataSet.copy();
                            Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
                            if (totalEntryIdNum < 10000L) {
                                DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, qFilterIdArray);
                                List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataArray);
                                if (operateErrorInfo != null) {
                                    operateErrorInfoList.addAll(operateErrorInfo);
                                }
                                bizDataArray = null;
                            }else{

                                // A chunk whose bills hold 10000 or more entries is split again by
                                // entry count. The errors collected in this chunk stop further
                                // sub-batches at 10000.
                                List<Set<Object>> batchIdList =getBatchIdList(entryIdDataSet);
                                for(Set<Object> singleBatch: batchIdList){
                                    QFilter qFilterId = new QFilter("id", "in", singleBatch);
                                    DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, qFilterId.toArray());
                                    List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataArray);
                                    if(operateErrorInfo==null||operateErrorInfo.size()<=0){
                                        operateErrorInfo = null;
                                    }else{
                                        operateErrorInfoList.addAll(operateErrorInfo);
                                    }
                                    if (operateErrorInfoList.size()>=10000) {
                                        break;
                                    }
                                    bizDataArray = null;
                                }
                            }

                        }finally {
                            if(filterDataSet!=null){
                                filterDataSet.close();
                            }
                        }

                    }
                } else if (billEntrySympol == null || "".equals(billEntrySympol)) {
                    DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, qFilterIdArray);
                    List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
                    if(operateErrorInfo==null||operateErrorInfo.size()<=0){
                        operateErrorInfo = null;
                    }else{
                        operateErrorInfoList.addAll(operateErrorInfo);
                    }
                    if (bizDataSet!=null){
                        bizDataSet.close();
                    }
                } else {
                    String selectFields = "id," + billEntrySympol + ".id entryid";
                    DataSet filterDataSet = queryBizDataSet(inspectEntity, selectFields, qFilterIdArray);

                    try{
                        DataSet entryIdDataSet =  filterDataSet.groupBy(new String[]{"id"}).count("entryid").finish();
                        DataSet totalEntryIdDataSet = entryIdDataSet.copy();
                        Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
                        if (totalEntryIdNum < 10000L) {
                             DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, qFilterIdArray);
                             List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
                            if(operateErrorInfo==null||operateErrorInfo.size()<=0){
                                operateErrorInfo = null;
                            }else{
                                operateErrorInfoList.addAll(operateErrorInfo);
                            }
                            if (bizDataSet!=null){
                                bizDataSet.close();
                            }
                        }else{
                            List<Set<Object>> batchIdList =getBatchIdList(entryIdDataSet);
                            // This logs at error level the progress step counter i, not the chunk
                            // number n, together with the count of entry batches.
                            logger.error("batchExeData->按单分批，第{}批的数据，按照分录分批之后，批次数是->{}。",i,batchIdList.size());
                            Iterator<Set<Object>> batchIdIterator = batchIdList.iterator();
                            //超批
                            while(batchIdIterator.hasNext()){
                                Set<Object> singleBatch = batchIdIterator.next();
                                 DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, (new QFilter("id", "in", singleBatch)).toArray());
                                List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
                                if (bizDataSet!=null){
                                    bizDataSet.close();
                                }
                                if(operateErrorInfo==null||operateErrorInfo.size()<=0){
                                    operateErrorInfo = null;
                                }else{
                                    operateErrorInfoList.addAll(operateErrorInfo);
                                }
                                if (operateErrorInfoList.size()>=10000) {
                                    break;
                                }
                                batchIdIterator.remove();
                            }
                            batchIdList=null;
                        }

                    }finally {
                        if(filterDataSet!=null){
                            filterDataSet.close();
                        }
                    }
                }
                // This uses the same ten-step progress scheme as single execution, counted in id
                // chunks.
                if (n == i * number) {
                    executeSql("update t_msbd_inspectlogentry set fruningprocess =? where fentryid=?", new Object[]{InsExecuteHelper.getPluginProcessValue(i), entryId});
                    i = i + 1;
                }
                logger.error("batchExeData->按单分批，第{}批的数据执行完毕。",n);
                // Pauses half a second between chunks, including chunks that produced no errors.
                waitTime(500L);
                n++;
                // The finished chunk is dropped from the partition list.
                batchBillNoIterator.remove();
                if(operateErrorInfoList.size()<=0){
                    continue;
                }
                // 10000 or more errors in one chunk: the first 10000 are saved and the method ends
                // without inspecting the remaining chunks.
                if (operateErrorInfoList.size()>=10000) {
                    operateErrorInfoList = operateErrorInfoList.subList(0,10000);
                    InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList, entryId, logSubEntrySeq + 1);
                    operateErrorInfoList.clear();
                    return;
                }
                // Saves this chunk's errors, then moves the sequence past them. For example,
                // starting at sequence 5, saving 30 errors uses 6 onwards, and the next save
                // starts at 36.
                InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList, entryId, logSubEntrySeq + 1);
                countEntryNum=countEntryNum+operateErrorInfoList.size();
                logSubEntrySeq= logSubEntrySeq+operateErrorInfoList.size();
                operateErrorInfoList.clear();
                // countEntryNum sums the errors saved across chunks. Once it passes 10000 the
                // method stops, so the total saved can go slightly over 10000 across chunks.
                if(countEntryNum>10000){
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure, including termination, is logged with its stack trace joined into one
            // string and rethrown as a KDBizException carrying that string.
            String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            logger.error("batchExeData->按单分批，第{}批的数据执行时，发生如下异常：{}", n, expMsg);
            throw new KDBizException(expMsg);
        }finally {
            partitionList = null;
            pluginService = null;
            // The caller's id list is emptied here whether the chunks succeed or fail. Callers
            // must not reuse the list after this call.
            objectList.clear();
            objectList = null;
            logger.info("batchExeData->插件名称：{}，于时间：{}批量执行数据量为{}的数据执行结束。", pluginName, DateUtils.getCurrentDateStr(), objectSize);
        }
    }

    /**
     * 根据分录进行分组 之后根据分组id进行求和获取总共得分录数
     */
    public Long getTotalEntryIdNum(DataSet totalEntryIdDataSet){
        try{
            // Grouping on no fields gives a single row whose entryid is the sum of the per-bill
            // counts. For example, bills with 3, 5 and 2 entries give 10.
            DataSet totalEntryId = totalEntryIdDataSet.groupBy().sum("entryid").finish();
            try{
                Long totalEntryIdNum = totalEntryId.next().getLong("entryid");
                // The input copy is closed here only after a successful read. The summed set is
                // closed in the finally block.
                totalEntryIdDataSet.close();
                return totalEntryIdNum;
            }finally {
                if(totalEntryId!=null){
                    totalEntryId.close();
                }
            }
        } catch (Exception e) {
            String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            logger.error("对分录分组计数之后的求和存在异常:{}，请检查。", expMsg);
            throw new KDBizException(expMsg);
        }
    }

    /**
     * 获取分批之后的数据
     */
    public List<Set<Object>> getBatchIdList(DataSet entryIdDataSet){
        List<Set<Object>> partition = new ArrayList<Set<Object>>(16);
        //定义最大得一批
        Set<Object> maxBillIds = new HashSet<Object>(16);
        // The first pass reads a copy, so the second pass can still iterate entryIdDataSet itself.
        DataSet maxNumDataSet = entryIdDataSet.copy();
        try{
            //将最大得数据封装单独处理
            for(Row row:maxNumDataSet){
                int entryIdCount = row.getInteger("entryid");
                Long id = row.getLong("id");
                // A bill with 10000 or more entries becomes a batch of its own, and the second
                // pass skips it.
                if (entryIdCount>=10000) {
                    maxBillIds.add(id);
                    Set<Object> maxBillIdSet = new HashSet<Object>(16);
                    maxBillIdSet.add(id);
                    partition.add(maxBillIdSet);
                }
            }

        }finally {
            if(maxNumDataSet!=null){
                maxNumDataSet.close();
            }
        }
        //初始化第一批的总分录数
        int m = 0;
        //初始化第一批的 数据
        Set<Object> addUpIdSet = new HashSet<Object>(16);
        // The second pass fills batches greedily in row order. A bill that would take the running
        // entry total to 10000 or more starts a new batch instead.
        for(Row row:entryIdDataSet){
            Long id = row.getLong("id");
            if (maxBillIds.contains(id)){
                continue;
            }
            int entryIdCount = row.getInteger("entryid");
            m += entryIdCount;
            if (m < 10000){
                addUpIdSet.add(id);
            }else{
                //分批
                partition.add(addUpIdSet);
                //初始化下一批
                addUpIdSet = new HashSet<Object>(16);
                //将余量添加进下一批
                addUpIdSet.add(id);
                // The new batch starts with this bill's count. For counts 4000, 5000, 3000, 12000,
                // 6000, the result is {12000}, {4000, 5000}, {3000, 6000}.
                m=entryIdCount;

            }

        }
        // The last batch is always appended. It is empty when every bill was over the limit or the
        // input had no rows.
        partition.add(addUpIdSet);
        return partition;
    }

    /**
     * Exists for its exception: it throws when the unit has been terminated and otherwise returns
     * false.
     */
    public boolean getMulTermination(Long inspectUnitId) {
        boolean mulTermination = InsExecuteHelper.getMulTermination(inspectUnitId);
        if (mulTermination) {
            throw new KDBizException(ResManager.loadKDString(
                    "该巡检模型已经被终止，终止期间内，不允许再次被执行。", "IuPluginExecutor_0", "mpscmm-msbd-datamanage"));
        } else {
            return false;
        }
    }

    /**
     * Runs a parameterised statement on the "scm" route. Here it is used only to store progress on
     * the log entry.
     */
    private void executeSql(String sqlTemp,Object[] params){
        DB.execute(DBRoute.of("scm"),sqlTemp, params);
    }


}
