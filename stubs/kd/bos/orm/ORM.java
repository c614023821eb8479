// Stand-in of the Kingdee Cosmic platform (kd.bos): counts the rows of an entity.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Counts the distinct values of a field in the entity's rows that pass the filters. */
    public int count(String algoKey, String entityName, String field, QFilter[] filters, WithDistinctable distinct) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, field, filters, null).count(field, true);
    }
}
