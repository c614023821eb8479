// Stand-in of the Kingdee Cosmic platform (kd.bos): queries an entity. Entity X is table X with key column id;
// field "e.f" is column f of the entry table X_e, joined by its column billid; "field alias" names the column alias.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** The fields of the rows that pass the filters, in bill id and entry id order; orderBys is not read here. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Set<String> entries = new LinkedHashSet<>();
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            columns.add(column(parts[0], entries) + " \"" + parts[parts.length - 1] + "\"");
        }
        List<Object> params = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            conditions.add(filter.toSql(column(filter.getProperty(), entries), params));
        }
        StringBuilder sql = new StringBuilder("select ").append(String.join(",", columns)).append(" from ").append(entityName).append(" t");
        StringBuilder order = new StringBuilder(" order by t.id");
        for (String entry : entries) {
            sql.append(" left join ").append(entityName).append('_').append(entry).append(' ').append(entry)
                    .append(" on ").append(entry).append(".billid = t.id");
            order.append(',').append(entry).append(".id");
        }
        if (!conditions.isEmpty()) {
            sql.append(" where ").append(String.join(" and ", conditions));
        }
        // The route is fixed to scm here for every entity, while the platform takes each entity's
        // database route from its metadata.
        return DB.queryDataSet(algoKey, DBRoute.of("scm"), sql.append(order).toString(), params.toArray());
    }

    /** The column of a field: f of the bill, or e.f of its entry e, whose table is then joined. */
    private static String column(String field, Set<String> entries) {
        int dot = field.indexOf('.');
        if (dot < 0) {
            return "t." + field;
        }
        entries.add(field.substring(0, dot));
        return field;
    }

    /** The distinct bill ids that pass the filters, in id order, at most limit of them. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        Set<Object> ids = new LinkedHashSet<>();
        queryDataSet(entityName, entityName, "id", filters, orderBys).forEach(row -> ids.add(row.get("id")));
        return ids.stream().limit(limit).collect(Collectors.toCollection(ArrayList::new));
    }
}
