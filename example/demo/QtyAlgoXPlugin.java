/*
 * Applies QtyPlugin's zero-quantity rule on the AlgoX path. It inherits the entry symbol and query
 * fields, sets isAlgoXSymbol to 1 and adds the entry id under the alias entryid. It then turns the
 * DataSetX into result rows itself, with the columns id, entryid, billno and message that
 * ExtInspectLogMapFunction reads.
 */
package demo;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 示例巡检插件：规则同 QtyPlugin；走AlgoX时自行把DataSetX转为巡检结果（isAlgoXSymbol 1）。
 */
public class QtyAlgoXPlugin extends QtyPlugin {

    @Override
    public void beginInspectOperation(InspectOptionInfo option) {
        super.beginInspectOperation(option);
        option.setIsAlgoXSymbol(1);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The alias lets reduce read each row's entry id as "entryid".
        e.getFieldKeys().add("billentry.id entryid");
    }

    @Override
    public DataSetX exeInspectUnitExtPlugin(DataSetX bizDataSetX) {
        return bizDataSetX.groupBy("id").reduceGroup(new GroupReduceFunction() {
            @Override
            public void reduce(Iterable<Row> rows, Collector collector) {
                for (Row row : rows) {
                    // qty is read under its unaliased key because QtyPlugin adds "billentry.qty"
                    // without an alias. Each entry with qty zero or below emits one result row.
                    if (row.getInteger("billentry.qty") <= 0) {
                        collector.collect(new Row(getResultRowMeta(), row.get("id"), row.get("entryid"), row.get("billno"), MESSAGE));
                    }
                }
            }

            @Override
            public RowMeta getResultRowMeta() {
                return new RowMeta("id", "entryid", "billno", "message");
            }
        });
    }
}
