// Stand-in of the Kingdee Cosmic platform (kd.bos): a DataSet held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row> {

    private final List<Row> rows;
    private int cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    /** Counts the non-null values of a field, each value once when distinct. */
    public int count(String field, boolean distinct) {
        List<Object> values = new ArrayList<>();
        for (Row row : rows) {
            if (row.get(field) != null) {
                values.add(row.get(field));
            }
        }
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(fields);
    }

    /** Groups rows by the values of the fields; no fields make one group, empty or not. */
    public static Map<List<Object>, List<Row>> group(Iterable<Row> rows, String... fields) {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        if (fields.length == 0) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    public void close() {
        cursor = rows.size();
    }

    /** Group-by builder: the group fields, then one count or sum column per aggregated field. */
    public class GroupbyDataSet {

        private final String[] fields;
        private final List<String> aggFields = new ArrayList<>();
        private final List<Boolean> sums = new ArrayList<>();

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        public GroupbyDataSet count(String field) {
            aggFields.add(field);
            sums.add(false);
            return this;
        }

        public GroupbyDataSet sum(String field) {
            aggFields.add(field);
            sums.add(true);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, List<Row>> groups = group(rows, fields);
            List<String> names = new ArrayList<>(Arrays.asList(fields));
            names.addAll(aggFields);
            RowMeta meta = new RowMeta(names.toArray(new String[0]));
            List<Row> result = new ArrayList<>();
            for (Map.Entry<List<Object>, List<Row>> group : groups.entrySet()) {
                List<Object> values = new ArrayList<>(group.getKey());
                for (int i = 0; i < aggFields.size(); i++) {
                    long count = 0;
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Row row : group.getValue()) {
                        Object value = row.get(aggFields.get(i));
                        if (value != null && sums.get(i)) {
                            sum = sum.add(new BigDecimal(value.toString()));
                        } else if (value != null) {
                            count++;
                        }
                    }
                    values.add(sums.get(i) ? sum : (Object) count);
                }
                result.add(new Row(meta, values.toArray()));
            }
            return new DataSet(result);
        }
    }
}
