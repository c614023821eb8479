// Stand-in of the Kingdee Cosmic platform (kd.bos): writes the rows of an AlgoX job.
package kd.bos.algox;

import kd.bos.algo.Row;

public interface CustomizedOutput {

    void write(Row row);
}
