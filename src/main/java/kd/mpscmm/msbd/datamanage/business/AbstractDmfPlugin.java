/*
 * Base class for inspection plugins. Each hook is a no-op or returns an empty default, so a plugin
 * overrides only what it needs. beginInspectOperation fills an InspectOptionInfo whose settings
 * pick the overload of exeInspectUnitExtPlugin to call. IuPluginCalculateFunction calls the
 * DynamicObject[] overload when bizDataType is 0 and the DataSet overload otherwise. Options and
 * unit info reach the plugin through the setters, which is how QtySelfPlugin reads its filters.
 */
package kd.mpscmm.msbd.datamanage.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.datamanage.common.pojo.ExeDmfUnitInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * Description: 巡检插件基类，用户插件继承它并按需覆盖事件。
 */
public abstract class AbstractDmfPlugin {

    /**
     * Read by IuPluginCalculateFunction to choose between the array and DataSet overloads.
     */
    private InspectOptionInfo inspectOptionInfo;
    private ExeDmfUnitInfo exeDmfUnitInfo;

    public InspectOptionInfo getInspectOptionInfo() {
        return inspectOptionInfo;
    }

    public void setInspectOptionInfo(InspectOptionInfo inspectOptionInfo) {
        this.inspectOptionInfo = inspectOptionInfo;
    }

    public ExeDmfUnitInfo getExeDmfUnitInfo() {
        return exeDmfUnitInfo;
    }

    public void setExeDmfUnitInfo(ExeDmfUnitInfo exeDmfUnitInfo) {
        this.exeDmfUnitInfo = exeDmfUnitInfo;
    }

    /**
     * 巡检开始，插件设置巡检选项。
     */
    public void beginInspectOperation(InspectOptionInfo option) {
    }

    /**
     * 准备巡检方案过滤条件。
     */
    public void onPrepareInspectPlanQFilter(List<QFilter> inspectPlanQFilter) {
    }

    /**
     * 准备查询字段。
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    /**
     * 准备巡检单元过滤条件。
     */
    public void onPrepareInspectUnitQFilter(List<QFilter> inspectUnitQFilter) {
    }

    /**
     * 插件自行巡检（methodSelect 非0），返回错误信息。
     */
    public List<OperateErrorInfo> exeInspectUnitExtPlugin() {
        // An empty default list means no errors were found.
        return new ArrayList<>(16);
    }

    /**
     * 巡检单据数组，返回错误信息。
     */
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizDataArray) {
        return new ArrayList<>(16);
    }

    /**
     * 巡检DataSet，返回错误信息。
     */
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet bizDataSet) {
        return new ArrayList<>(16);
    }

    /**
     * AlgoX巡检（isAlgoXSymbol 1），返回巡检结果：id，及可选的 entryid、billno、message。
     */
    public DataSetX exeInspectUnitExtPlugin(DataSetX bizDataSetX) {
        // The default here is null, unlike the list-returning overloads.
        return null;
    }
}
