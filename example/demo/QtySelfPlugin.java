/*
 * Queries its own data: methodSelect 1 selects the no-argument overload. That overload combines
 * the plan and unit filters from ExeDmfUnitInfo, queries id, billno and qty from the unit's
 * entity, and passes the DataSet to the check inherited from QtyDataSetPlugin.
 */
package demo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.ExeDmfUnitInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 示例巡检插件：自行查询巡检单元的数据（methodSelect 1），规则同 QtyDataSetPlugin。
 */
public class QtySelfPlugin extends QtyDataSetPlugin {

    @Override
    public void beginInspectOperation(InspectOptionInfo option) {
        // This replaces the parent's setting, so bizDataType stays 0 on this plugin's options.
        option.setMethodSelect(1);
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin() {
        ExeDmfUnitInfo unitInfo = getExeDmfUnitInfo();
        // Copied into a new list, so adding the unit filters leaves the plan list of the unit info
        // unchanged.
        List<QFilter> qFilters = new ArrayList<>(unitInfo.getInspectPlanQFilter());
        qFilters.addAll(unitInfo.getInspectUnitQFilter());
        return exeInspectUnitExtPlugin(QueryServiceHelper.queryDataSet(getClass().getName(), unitInfo.getInspectEntity(),
                "id,billno,billentry.qty qty", qFilters.toArray(new QFilter[0]), null));
    }
}
