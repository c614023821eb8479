// Stand-in of the Kingdee Cosmic platform (kd.bos): a lazy AlgoX data set, computed when its job runs.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetX {

    private final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<List<Row>> rows;
    private final String[] groupFields;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Row>> rows, String[] groupFields) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSetX groupBy(String... fields) {
        return new DataSetX(session, rowMeta, rows, fields);
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new DataSetX(session, function.getResultRowMeta(), () -> {
            List<Row> result = new ArrayList<>();
            for (List<Row> group : DataSet.group(rows.get(), groupFields).values()) {
                function.reduce(group, result::add);
            }
            return result;
        }, null);
    }

    public DataSetX map(MapFunction function) {
        return new DataSetX(session, function.getResultRowMeta(), () -> {
            List<Row> result = new ArrayList<>();
            rows.get().forEach(row -> result.add(function.map(row)));
            return result;
        }, null);
    }

    public void output(CustomizedOutput output) {
        session.addOutput(() -> rows.get().forEach(output::write));
    }
}
