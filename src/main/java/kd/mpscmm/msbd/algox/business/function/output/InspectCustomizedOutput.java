/*
 * Writes every AlgoX output row with its own DB.execute. Parameters are taken in the field order
 * of the row meta.
 */
package kd.mpscmm.msbd.algox.business.function.output;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CustomizedOutput;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Description: AlgoX巡检输出：每行按RowMeta的列序作为参数执行插入SQL。
 */
public class InspectCustomizedOutput implements CustomizedOutput {

    private final RowMeta rowMeta;
    private final String insertSql;
    private final String routeKey;

    public InspectCustomizedOutput(RowMeta rowMeta, String insertSql, String routeKey) {
        this.rowMeta = rowMeta;
        this.insertSql = insertSql;
        this.routeKey = routeKey;
    }

    @Override
    public void write(Row row) {
        // The placeholders of insertSql must follow this order; for LOG_ROW_META that is fdetailid
        // first and fbizuniquesympol last.
        String[] fieldNames = rowMeta.getFieldNames();
        Object[] params = new Object[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            params[i] = row.get(fieldNames[i]);
        }
        DB.execute(DBRoute.of(routeKey), insertSql, params);
    }
}
