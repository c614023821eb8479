// Stand-in of the Kingdee Cosmic platform (kd.bos): reduces each group of rows.
package kd.bos.algox;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface GroupReduceFunction {

    void reduce(Iterable<Row> rows, Collector collector);

    RowMeta getResultRowMeta();
}
