/*
 * Supplies business rows to AlgoX. createInputSplits decides the splits, and read queries the
 * entity once per split with the unit filters. When a partition field is set, read adds an
 * equality filter on that field. createBizDataInput must be called before any read, since read
 * uses the field list it stores.
 */
package kd.mpscmm.msbd.algox.business.function.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.CustomizedInput;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description: AlgoX巡检输入：按拆分SQL字段的每个不同值分片读取业务数据，未设置时一片读取。
 */
public class InspectCustomizedInput implements CustomizedInput {

    private final String inspectEntity;
    private final QFilter[] unitQFilter;
    private final String partitionSqlField;
    private String queryFieldKeys;

    public InspectCustomizedInput(String inspectEntity, QFilter[] unitQFilter, String partitionSqlField) {
        this.inspectEntity = inspectEntity;
        this.unitQFilter = unitQFilter;
        this.partitionSqlField = partitionSqlField;
    }

    /**
     * 以这些字段的行作为AlgoX输入。
     */
    public CustomizedInput createBizDataInput(String queryFieldKeys) {
        // Returns this so the field list can be set while passing the input along.
        this.queryFieldKeys = queryFieldKeys;
        return this;
    }

    @Override
    public List<Object> createInputSplits() {
        if (StringUtils.isBlank(partitionSqlField)) {
            // One null split means a single read with only the unit filters.
            return Collections.singletonList(null);
        }
        // LinkedHashSet drops duplicate values and keeps first-seen order. With the demo's org =
        // id mod 3 and 3 or more bills, this yields three splits.
        Set<Object> splits = new LinkedHashSet<>(16);
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), inspectEntity, partitionSqlField, unitQFilter, null)) {
            splits.add(row.get(partitionSqlField));
        }
        return new ArrayList<>(splits);
    }

    @Override
    public DataSet read(Object split) {
        // Copying keeps the shared filter array unchanged across splits.
        List<QFilter> qFilters = new ArrayList<>(Arrays.asList(unitQFilter));
        if (!StringUtils.isBlank(partitionSqlField)) {
            qFilters.add(new QFilter(partitionSqlField, "=", split));
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), inspectEntity, queryFieldKeys, qFilters.toArray(new QFilter[0]), null);
    }
}
