/*
 * Checks that every entry quantity is above zero on loaded bills. beginInspectOperation names
 * billentry as the entry symbol, onPreparePropertys requests billno and billentry.qty, and
 * exeInspectUnitExtPlugin walks each bill's billentry collection. bizDataType keeps its default 0,
 * so IuPluginCalculateFunction passes a DynamicObject[].
 */
package demo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 示例巡检插件：分录数量必须大于0，巡检单据数组，每个错误分录报一条。
 */
public class QtyPlugin extends AbstractDmfPlugin {

    /**
     * Loaded once per class load; QtyDataSetPlugin and QtyAlgoXPlugin reuse the same text.
     */
    static final String MESSAGE = ResManager.loadKDString("分录数量必须大于0。", "QtyPlugin_0", "mpscmm-msbd-datamanage");

    @Override
    public void beginInspectOperation(InspectOptionInfo option) {
        option.setBillEntrySympol("billentry");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billentry.qty");
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizDataArray) {
        List<OperateErrorInfo> errors = new ArrayList<>(16);
        for (DynamicObject bill : bizDataArray) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // The cast unboxes, so a null qty throws NullPointerException. Each failing entry
                // adds an error on the bill's pk: with the default demo data, bills 3 and 7 give
                // two errors each.
                if ((Integer) entry.get("qty") <= 0) {
                    errors.add(new OperateErrorInfo(bill.getPkValue(), MESSAGE, bill.getString("billno")));
                }
            }
        }
        return errors;
    }
}
