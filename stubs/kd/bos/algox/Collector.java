// Stand-in of the Kingdee Cosmic platform (kd.bos): takes the rows that a function emits.
package kd.bos.algox;

import kd.bos.algo.Row;

public interface Collector {

    void collect(Row row);
}
