// Stand-in of the Kingdee Cosmic platform (kd.bos): an AlgoX job, run in this process when it is committed.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Row;

public class JobSession {

    private final List<Runnable> outputs = new ArrayList<>();

    public DataSetX fromInput(CustomizedInput input) {
        return new DataSetX(this, null, () -> {
            List<Row> rows = new ArrayList<>();
            for (Object split : input.createInputSplits()) {
                input.read(split).forEach(rows::add);
            }
            return rows;
        }, null);
    }

    void addOutput(Runnable output) {
        outputs.add(output);
    }

    /** Runs the job before it returns, then calls the callback; the time-outs are not enforced here. */
    public void asyncCommit(int commitTimeOut, int runningTimeOut, TimeUnit unit, JobCallback callback) {
        try {
            outputs.forEach(Runnable::run);
        } catch (RuntimeException e) {
            callback.onFailed(e);
            return;
        }
        callback.onSuccess();
    }
}
