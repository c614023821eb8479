/*
 * Base for inspection unit executors. Subclasses implement executeUnitLogic using the context
 * given at construction. They share two query helpers, one returning a flat DataSet and one
 * returning loaded bills, plus a sleep helper.
 */
package kd.mpscmm.msbd.algox.business.logicsexecutor;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;

/**
 * Description: 巡检单元执行器基类。
 */
public abstract class AbstractInspectUnitExecutor {

    /**
     * May be null: IuPluginCalculateFunction builds its executor with a null context.
     */
    protected InspectUnitContext inspectUnitContext;

    public AbstractInspectUnitExecutor(InspectUnitContext inspectUnitContext) {
        this.inspectUnitContext = inspectUnitContext;
    }

    /**
     * 执行巡检单元。
     */
    public abstract InspectExtExecutorInfo executeUnitLogic(DynamicObject inspectUnit, List<QFilter> inspectUnitQFilter);

    /**
     * 查询业务数据，返回DataSet。
     */
    public DataSet queryBizDataSet(String inspectEntity, String queryFieldKeys, QFilter[] qFilters) {
        // The class name serves as the algo key of the query.
        return QueryServiceHelper.queryDataSet(getClass().getName(), inspectEntity, queryFieldKeys, qFilters, null);
    }

    /**
     * 查询业务数据，每张单据一个DynamicObject，分录在其分录集合中。
     */
    public DynamicObject[] queryBizDataArray(String inspectEntity, String queryFieldKeys, QFilter[] qFilters) {
        return BusinessDataServiceHelper.load(inspectEntity, queryFieldKeys, qFilters);
    }

    /**
     * 等待指定毫秒。
     */
    protected void waitTime(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the wait
            // simply ends early.
            Thread.currentThread().interrupt();
        }
    }
}
