// Stand-in of the Kingdee Cosmic platform (kd.bos): maps each row to one row.
package kd.bos.algox;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface MapFunction {

    Row map(Row row);

    RowMeta getResultRowMeta();
}
