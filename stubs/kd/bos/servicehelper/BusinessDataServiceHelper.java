// Stand-in of the Kingdee Cosmic platform (kd.bos): loads bills as objects, each with its entry rows.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** One object a bill with the fields; entry fields "e.f" go to the rows of its collection e. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (String field : selectProperties.split(",")) {
            String name = field.trim().split("\\s+")[0];
            fields.add(name);
            if (name.contains(".")) {
                fields.add(name.substring(0, name.indexOf('.')) + ".id");
            }
        }
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        Map<String, DynamicObject> entryRows = new HashMap<>();
        for (Row row : QueryServiceHelper.queryDataSet(entityName, entityName, String.join(",", fields), filters, null)) {
            DynamicObject bill = bills.computeIfAbsent(row.get("id"), id -> new DynamicObject());
            for (String field : fields) {
                int dot = field.indexOf('.');
                String entry = field.substring(0, Math.max(dot, 0));
                Object entryId = row.get(entry + ".id");
                if (dot < 0) {
                    bill.set(field, row.get(field));
                } else if (entryId != null) {
                    entryRows.computeIfAbsent(entry + entryId, key -> {
                        DynamicObject entryRow = new DynamicObject();
                        bill.getDynamicObjectCollection(entry).add(entryRow);
                        return entryRow;
                    }).set(field.substring(dot + 1), row.get(field));
                }
            }
        }
        return bills.values().toArray(new DynamicObject[0]);
    }
}
