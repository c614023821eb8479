// Stand-in of the Kingdee Cosmic platform (kd.bos): the input of an AlgoX job, read part by part.
package kd.bos.algox;

import java.util.List;

import kd.bos.algo.DataSet;

public interface CustomizedInput {

    /** The parts, each read by itself. */
    List<Object> createInputSplits();

    DataSet read(Object split);
}
