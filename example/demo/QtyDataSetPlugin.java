/*
 * Checks entry quantities on a DataSet. With bizDataType 1, IuPluginCalculateFunction hands it a
 * queried DataSet instead of loaded bills. Every row whose qty is zero or below yields one error
 * carrying the row's id and billno.
 */
package demo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 示例巡检插件：分录数量必须大于0，巡检DataSet的每一行。
 */
public class QtyDataSetPlugin extends AbstractDmfPlugin {

    @Override
    public void beginInspectOperation(InspectOptionInfo option) {
        option.setBizDataType(1);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        // The alias qty is the name the loop reads back.
        e.getFieldKeys().add("billentry.qty qty");
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet bizDataSet) {
        List<OperateErrorInfo> errors = new ArrayList<>(16);
        for (Row row : bizDataSet) {
            if (row.getInteger("qty") <= 0) {
                // One error per failing row, so a bill appears once for each failing row it has.
                errors.add(new OperateErrorInfo(row.get("id"), QtyPlugin.MESSAGE, row.getString("billno")));
            }
        }
        return errors;
    }
}
